package com.wn.retail.io.jna.win.beeper;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;
import com.wn.retail.io.jna.IBeeper;
import com.wn.retail.io.jna.JnaFactory;
import com.wn.retail.io.jna.WinApi;
import com.wn.retail.io.jna.exception.JnaException;
import com.wn.retail.io.jna.exception.JnaOperationFailedException;

/**
 * This class provides a blocking beep to provide a beep
 * just beside a fast but non blocking Toolkit.beep() method.<br>
 */
public final class Beeper implements IBeeper
{

    /**
     * Instantiates a beeper facility (JnaFactory use only).
     */
    public Beeper()
    {
        JnaFactory.validateFactoryInstantiation();

    }


    @Override
    public void blockingBeep(int frequency, int duration) throws JnaException
    {
        // A zero or negative duration returns at once without beeping.
        if (duration > 0)
        {
            int validatedFrequency = frequency;
            // Beep rejects frequencies outside 37 to 32767 Hz, so the value is clamped; 20 becomes
            // 37 and 40000 becomes 32767.
            if (validatedFrequency < 37)
            {
                validatedFrequency = 37; // use a limit to avoid
                // ERROR_INVALID_PARAMETER
            }
            if (validatedFrequency > 32767)// ERROR_INVALID_PARAMETER
            {
                validatedFrequency = 32767;
            }

            final WinDef.BOOL ret =
                    MyKernel32.INSTANCE.Beep(new WinDef.DWORD(validatedFrequency),
                            new WinDef.DWORD(duration));
            if (ret.intValue() == 0)// 0 means false
            {
                // Read right after the failed call, before another native call can overwrite the
                // last error.
                final int lastError = WinApi.getLastError();
                throw new JnaOperationFailedException("Beep() failed due to lastError=" +
                        lastError);
            }
        }
    }



    public interface MyKernel32 extends Kernel32
    {
        /**
         * Loaded once, when the interface is first used.
         */
        final MyKernel32 INSTANCE = Native.loadLibrary("kernel32",
                MyKernel32.class, W32APIOptions.UNICODE_OPTIONS);

        /**
         * Generates simple tones on the speaker.
         *
         * @param dwFreq the frequency in Hz of the sound, must be from 37 Hz to
         *               32,767 Hz. If this parameter is out of this range, an
         *               ERROR_INVALID_PARAMETER error is returned.
         * @param dwDuration The duration in milliseconds, of the sound.
         * @return If the function succeeds, the return value is nonzero.<br>
         * If the function fails, the return value is zero. To get extended
         * error information, call GetLastError(). Possible errors are: <li>
         * Invalid parameter, see dwFreq.
         */
        WinDef.BOOL Beep(WinDef.DWORD dwFreq, WinDef.DWORD dwDuration);
    }
}
