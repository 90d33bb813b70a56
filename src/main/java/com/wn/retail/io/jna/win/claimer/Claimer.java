package com.wn.retail.io.jna.win.claimer;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.io.jna.exception.JnaException;
import com.wn.retail.io.jna.exception.JnaIoError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>Purpose</b><br>
 * Claimer claims exclusive access to a local resource by locking a file in the temp directory.
 */
public final class Claimer
{
    private static final String TEMP_DIR = "c:" + File.separatorChar + "temp";
    private static final Map<String, ClaimerInfo> claimedMap = new HashMap<>();
    private static WNLogger logger = WNLoggerFactory.getLogger(Claimer.class.getName());

    private Claimer()
    {
        // avoid instantiation
    }

    /**
     * Claims access for the given string device id.<br>
     * <p/>
     * <p/>
     * Note: The basic assumption is, that any combination of driver + hwDeviceId can allocate the
     * resource. An
     * example is RS_232 interface to communicate with a scanner (like the combination
     * "omron_le4000" + COM1")
     * <p/>
     * Note that is is assumed that a resource should not be claimed with a different ID. For
     * example that this
     * scenario will never be tested
     * <ol>
     * <li>claim("com1")</li>
     * <li>claim("compORt1")</li>
     * <li>claim("c:\com1.tmp")</li>
     * <li>claim("c:/com1.tmp")</li>
     * <li>claim("\\.com1")</li>
     * <li>claim("\\.\c:/com1.tmp")</li>
     * </ol>
     */
    public static void claim(String id, String owner) throws JnaException
    {
        // The id is turned into a file name first, so ids that map to the same name claim the same
        // resource.
        final String filename = createFileNameFromId(id);
        synchronized(claimedMap)
        {
            // Catches a second claim within this JVM before any file is touched; the file lock
            // covers other processes.
            if (claimedMap.containsKey(filename))
            {
                throw new JnaException(JnaIoError.Claimed, "device is already claimed by "
                        + claimedMap.get(filename));
            }

            // ClaimerInfo opens and locks the file, and the entry is stored only if that succeeds;
            // holding the map lock meanwhile keeps two threads from racing on one file.
            claimedMap.put(filename, new ClaimerInfo(filename, owner));
        }

    }

    /**
     * @param id string usually the hwDeviceId
     */
    public static void release(String id)
    {
        if(id != null)
        {
            final String filename = createFileNameFromId(id);
            synchronized(claimedMap)
            {
                if(claimedMap.containsKey(filename))
                {
                    // Releases the file lock and closes the file so other processes can claim it.
                    claimedMap.remove(filename).dispose();
                }
            }
        }
    }

    /**
     * Replaces all special characters by _&lt;utf-16 dec java char value&gt;_<br>
     *
     * @param id any String
     * @return a alphanumeric only compatible filename (to be used for
     * {@link ClaimerInfo} to have it easy)
     */
    private static String createFileNameFromId(String id)
    {
        // A null id yields null, which ClaimerInfo rejects as an invalid argument.
        if(id == null)
        {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        for (char c : id.toCharArray())
        {
            if ((c >= 48 && c <= 57) // 0-9
                    || (c >= 97 && c <= 122) // a-z
                    || (c >= 65 && c <= 90)) // A-Z
            {
                sb.append(c);
            }
            else
            {
                // Any other char becomes its code surrounded by underscores, for example "COM1:"
                // gives "COM1_58_".
                sb.append("_").append(0xFFFF & c).append("_");
            }
        }
        return sb.toString();
    }


    private static final class ClaimerInfo
    {

        private final String id;
        private final String owner;
        private final FileOutputStream fos;
        private final FileLock lock;

        private ClaimerInfo(String id, String owner) throws JnaException
        {
            if (id == null)
            {
                throw new JnaException(JnaIoError.Argument, "invalid claim id");
            }

            this.id = id;
            this.owner = owner;

            try
            {
                // Opening for output truncates the file, even if another process holds the lock.
                this.fos = new FileOutputStream(new File(TEMP_DIR + File.separatorChar + id));
                // tryLock returns null when another process holds the lock, instead of waiting.
                this.lock = fos.getChannel()
                        .tryLock();
                if (lock == null)
                {
                    dispose();
                    throw new JnaException(JnaIoError.Claimed, "device is already claimed");
                }
                else
                {
                    // Records the owner in the file for anyone inspecting it.
                    fos.write(("owner=" + owner + "\n").getBytes());
                    fos.flush();
                }
            }
            catch (IOException e)
            {
                // Any IO failure, such as a missing c:\temp, is reported as already claimed.
                dispose();
                logger.warn("create " + this.getClass()
                        .getSimpleName() + " failed due to " + e.getMessage(), e);
                throw new JnaException(JnaIoError.Claimed, "device is already claimed");
            }

        }

        /**
         * Each step is guarded separately so a failed release still closes the file.
         */
        public void dispose()
        {
            try
            {
                if (lock != null)
                {
                    lock.release();
                }
            }
            catch (IOException e)
            {
                logger.warn("release lock failed due to " + e.getMessage(), e);
            }

            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (IOException e)
            {
                logger.warn("close file failed due to " + e.getMessage(), e);
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            // Backstop that releases the lock if an entry is never released.
            dispose();
            super.finalize();
        }

        @Override
        public String toString()
        {
            return "ClaimerInfo[" + "owner=" + owner + ", id=" + id + ']';
        }

    }
}
