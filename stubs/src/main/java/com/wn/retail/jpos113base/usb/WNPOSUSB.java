package com.wn.retail.jpos113base.usb;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.platform.linux.ErrNo;
import com.sun.jna.platform.linux.Fcntl;
import com.sun.jna.platform.linux.LibC;
import com.sun.jna.platform.unix.LibCAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Replacement of the maker's native USB library, which can't be had here: only the members that
 * StandardUSB calls. It reaches a USB printer the way Linux does, through the usblp driver: the
 * printer is looked up under sys/class/usbmisc and its node under dev/usb is driven with libc's
 * open, poll, read, write and close through JNA. Both lie under the folder that the system
 * property wnposusb.root names (default /).
 */
public final class WNPOSUSB
{

    /** Result for a missing device; StandardUSB maps it to JnaDeviceNotConnectedException. */
    private static final int DEVICE_NOT_CONNECTED = -10;
    /** Result for a write whose timeout passed; StandardUSB maps it to JnaTimeoutException. */
    private static final int TIMEOUT = -1;
    /** Result for any other failure. */
    private static final int FAILED = -2;

    private static final short POLLIN = 0x1;
    private static final short POLLOUT = 0x4;

    private int vendorId;
    private int productId;
    private int interfaceNumber;
    private volatile int fd = -1;

    /**
     * The libc calls that jna-platform's LibC lacks.
     */
    interface PosixIo extends LibC
    {
        PosixIo INSTANCE = Native.load(LibC.NAME, PosixIo.class);

        int open(String path, int flags);

        int poll(PollFd fds, NativeLong nfds, int timeout);

        LibCAPI.ssize_t read(int fd, byte[] buffer, LibCAPI.size_t count);

        LibCAPI.ssize_t write(int fd, byte[] data, LibCAPI.size_t count);
    }

    /**
     * The native struct pollfd.
     */
    @Structure.FieldOrder({ "fd", "events", "revents" })
    public static final class PollFd extends Structure
    {
        public int fd;
        public short events;
        public short revents;
    }

    /**
     * Keeps the ids of the device that open() looks for.
     *
     * @param vendorId        the USB vendor id
     * @param productId       the USB product id
     * @param interfaceNumber the USB interface number
     * @param x               passed on as StandardUSB gives it (always 0); unused
     */
    public void setDeviceParams2(final int vendorId, final int productId, final int interfaceNumber, final int x)
    {
        this.vendorId = vendorId;
        this.productId = productId;
        this.interfaceNumber = interfaceNumber;
    }

    /**
     * Opens the node of the first usblp printer with the kept ids.
     *
     * @return 0 when opened, -10 when no such device or node exists, another negative value on
     *         another failure
     */
    public int open()
    {
        final Path root = Paths.get(System.getProperty("wnposusb.root", "/"));
        final Path usbmisc = root.resolve("sys/class/usbmisc");
        if (!Files.isDirectory(usbmisc))
        {
            return DEVICE_NOT_CONNECTED;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(usbmisc, "lp*"))
        {
            for (final Path entry : entries)
            {
                // device links to the interface folder; its parent is the USB device folder
                final Path usbInterface = entry.resolve("device").toRealPath();
                final Path usbDevice = usbInterface.getParent();
                if (readHex(usbInterface.resolve("bInterfaceNumber")) == interfaceNumber
                        && readHex(usbDevice.resolve("idVendor")) == vendorId
                        && readHex(usbDevice.resolve("idProduct")) == productId)
                {
                    fd = PosixIo.INSTANCE.open(root.resolve("dev/usb").resolve(entry.getFileName().toString()).toString(),
                            Fcntl.O_RDWR);
                    if (fd >= 0)
                    {
                        return 0;
                    }
                    return Native.getLastError() == ErrNo.ENOENT ? DEVICE_NOT_CONNECTED : FAILED;
                }
            }
        }
        catch (IOException | NumberFormatException e)
        {
            return FAILED;
        }
        return DEVICE_NOT_CONNECTED;
    }

    /**
     * Waits up to the timeout until the node takes data, then writes it.
     *
     * @param data          the bytes to write
     * @param timeoutMillis the timeout in milliseconds
     * @return the count written, -1 when the timeout passed first, -10 when the device is gone,
     *         another negative value on another error
     */
    public int write(final byte[] data, final int timeoutMillis)
    {
        final int ready = poll(POLLOUT, timeoutMillis);
        if (ready <= 0)
        {
            return ready == 0 ? TIMEOUT : ready;
        }
        return result(PosixIo.INSTANCE.write(fd, data, new LibCAPI.size_t(data.length)));
    }

    /**
     * Waits up to the timeout for data, then reads it.
     *
     * @param buffer        the buffer receiving the bytes
     * @param timeoutMillis the timeout in milliseconds
     * @return the count read, 0 when nothing came in time, -10 when the device is gone, another
     *         negative value on another error
     */
    public int read(final byte[] buffer, final int timeoutMillis)
    {
        final int ready = poll(POLLIN, timeoutMillis);
        if (ready <= 0)
        {
            return ready;
        }
        return result(PosixIo.INSTANCE.read(fd, buffer, new LibCAPI.size_t(buffer.length)));
    }

    /**
     * Closes the node.
     */
    public void close()
    {
        if (fd >= 0)
        {
            PosixIo.INSTANCE.close(fd);
            fd = -1;
        }
    }

    /** Returns 1 when the node is ready for the events, 0 on timeout, a negative value on error. */
    private int poll(final short events, final int timeoutMillis)
    {
        final PollFd pollFd = new PollFd();
        pollFd.fd = fd;
        pollFd.events = events;
        final int ret = PosixIo.INSTANCE.poll(pollFd, new NativeLong(1), timeoutMillis);
        return ret < 0 ? error() : ret;
    }

    private static int result(final LibCAPI.ssize_t count)
    {
        return count.longValue() < 0 ? error() : count.intValue();
    }

    private static int error()
    {
        return Native.getLastError() == ErrNo.ENODEV ? DEVICE_NOT_CONNECTED : FAILED;
    }

    private static int readHex(final Path file) throws IOException
    {
        return Integer.parseInt(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim(), 16);
    }
}
