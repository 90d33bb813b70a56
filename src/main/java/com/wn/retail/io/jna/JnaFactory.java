/*
 * Picks the platform implementation of a beeper or a USB print port from the os.name read at class
 * load, Windows versus everything else, and returns it wrapped in a logging decorator. Both
 * decorators forward each call, log entry and return at trace or debug level, rethrow the declared
 * exception types unchanged, and turn any other Throwable into a JnaOperationFailedException
 * carrying the cause. validateFactoryInstantiation lets a class check from its stack trace that
 * JnaFactory created it.
 */
package com.wn.retail.io.jna;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.io.jna.exception.JnaDeviceNotConnectedException;
import com.wn.retail.io.jna.exception.JnaException;
import com.wn.retail.io.jna.exception.JnaIllegalStateException;
import com.wn.retail.io.jna.exception.JnaOperationFailedException;
import com.wn.retail.io.jna.exception.JnaTimeoutException;
import com.wn.retail.io.jna.lin.StandardUSB;
import com.wn.retail.io.jna.win.beeper.Beeper;
import com.wn.retail.io.jna.win.usbprint.USBPrintSysAccess;

/**
 * The class provides default JNA instances for Windows and other platforms.
 * 
 */
public final class JnaFactory {

    /**
     * Holds os.name as read once by the static initializer, or "unknown" if reading it threw;
     * isWindows matches against this value.
     */
    private static String osname = "";

    private static String osarch = "";

    private JnaFactory() {
        // empty constructor
    }

    static {
        // get the os.arch via system property
        try {
            // Read only once at class load, so later changes to the property never affect is32Bit
            // or which implementation the factory methods choose.
            osarch = System.getProperty("os.arch");
        } catch (final Throwable t) {
            // Catching Throwable also covers a SecurityException from getProperty, so class
            // loading does not fail over an unreadable property.
            osarch = "unknown";
        }

        // get the os.name via system property
        try {
            osname = System.getProperty("os.name");
        } catch (final Throwable t) {
            osname = "unknown";
        }
    }

    /**
     * Validate that this JnaFactory class itself is the only caller of this method. This allows all factory methods in
     * this class to protect themselves against "random" usage of the package private classes.
     */
    public static void validateFactoryInstantiation() {

        // The exception is never thrown; it is created only to capture the current call stack.
        final RuntimeException noFactoryCaller = new RuntimeException();
        final StackTraceElement[] elements = noFactoryCaller.getStackTrace();

        // Frame 0 is this method, frame 1 its caller and frame 2 the caller's caller, so a
        // constructor that calls this passes only when a JnaFactory method invoked it directly. A
        // JVM may omit frames from a trace, so a null or too-short array is treated as a failed
        // check.
        if ((elements == null) || (elements.length < 3) || !elements[2].getClassName().equals(JnaFactory.class.getName())) {
            throw new SecurityException(JnaFactory.class.getName() + " must be used for instantiation!");
        }

        // validation OK, continue with the caller
        return;
    }

    /**
     * Gets if the JVM is running in a 32bit environment.
     * 
     * @return true, if is 32bit environment
     */
    public static boolean is32Bit() {
        // Only arch names containing "x86" without "64" count as 32 bit, so "amd64" and "x86_64" are false.
        return osarch.contains("x86") && !osarch.contains("64");
    }

    /**
     * Checks if the current JVM is running on a Windows machine.
     * 
     * @return true if running on windows
     */
    public static boolean isWindows() {
        // Lowercasing first makes names such as "Windows 10" match regardless of case.
        return osname.toLowerCase().contains("windows");
    }

    /**
     * Returns a WNLogger wrapped IBeeper instance.
     * 
     * @return a WNLogger wrapped IBeeper instance
     */
    public static IBeeper getBeeper() {

        // The logger is named after the Windows beeper class and is shared by both branches, so
        // log output lands in one category on every platform.
        final WNLogger logger = WNLoggerFactory.getLogger(Beeper.class.getName());
        logger.debug("creating IBeeper instance for osname='%s', osarch='%s'", new Object[] { osname, osarch });

        if (isWindows()) {
            return new LoggerWrappedBeeper(new Beeper(), logger);
        }

        // On other platforms every beep fails with JnaOperationFailedException, which the wrapper
        // logs at debug level and rethrows unchanged.
        return new LoggerWrappedBeeper(new IBeeper() {
            @Override
            public void blockingBeep(final int frequency, final int duration) throws JnaException {
                throw new JnaOperationFailedException("operation not yet implemented");
            }
        }, logger);
    }

    /**
     * Returns a WNLogger wrapped ISimplePort instance.
     * 
     * @param usbVendorId
     *            the usb vendor id, if usb device
     * 
     * @param usbProductId
     *            the usb product id, if usb device
     * 
     * @param usbMiNumber
     *            the usb MI number, if composite usb devices
     * 
     * @return a WNLogger wrapped ISimplePort instance
     */
    public static ISimplePort getUsbPrintDevice(final int usbVendorId, final int usbProductId, final int usbMiNumber) {

        final WNLogger logger = WNLoggerFactory.getLogger(USBPrintSysAccess.class.getName());
        logger.debug("creating ISimplePort instance for osname='%s', osarch='%s'", new Object[] { osname, osarch });

        // Windows gets USBPrintSysAccess and every other OS gets StandardUSB; the vendor, product
        // and MI numbers are passed through as given.
        if (isWindows()) {
            return new LoggerWrappedSimplePort(new USBPrintSysAccess(usbVendorId, usbProductId, usbMiNumber), logger);
        }

        return new LoggerWrappedSimplePort(new StandardUSB(usbVendorId, usbProductId, usbMiNumber), logger);
    }

    /**
     * Decorator that lets callers see only the exception types ISimplePort declares, plus
     * IllegalArgumentException from read and write, while logging every call.
     */
    private static final class LoggerWrappedSimplePort implements ISimplePort {

        private final ISimplePort port;
        private final WNLogger logger;

        private LoggerWrappedSimplePort(final ISimplePort port, final WNLogger logger) {
            this.port = port;
            this.logger = logger;
        }

        @Override
        public State getState() {
            // getState declares no exceptions, so an unexpected failure is logged as fatal and
            // null is returned; callers must be prepared for a null state.
            try {
                return port.getState();
            } catch (final Throwable t) {
                logger.fatal("getState() failed unexpectedly", t);
                return null;
            }
        }

        @Override
        public void open() throws JnaDeviceNotConnectedException, JnaIllegalStateException, JnaOperationFailedException {

            try {
                logger.trace("open() called");
                port.open();
                logger.trace("open() returns OK");
            } catch (final JnaDeviceNotConnectedException e) {
                logger.debug("open() failed", e);
                throw e;
            } catch (final JnaIllegalStateException e) {
                logger.debug("open() failed", e);
                throw e;
            } catch (final JnaOperationFailedException e) {
                logger.debug("open() failed", e);
                throw e;
            } catch (final Throwable t) {
                logger.fatal("open() failed unexpectedly", t);
                // Any other failure is logged as fatal and wrapped, keeping the original as the
                // cause.
                throw new JnaOperationFailedException("FATAL ERROR", t);
            }
        }

        @Override
        public void close() throws JnaIllegalStateException, JnaOperationFailedException {
            try {
                logger.trace("close() called");
                port.close();
                logger.trace("close() returns OK");
            } catch (final JnaIllegalStateException e) {
                logger.debug("close() failed", e);
                throw e;
            } catch (final JnaOperationFailedException e) {
                logger.debug("close() failed", e);
                throw e;
            } catch (final Throwable t) {
                logger.fatal("close() failed unexpectedly", t);
                throw new JnaOperationFailedException("FATAL ERROR", t);
            }
        }

        @Override
        public void write(final byte[] data, final int timeout) throws JnaDeviceNotConnectedException, JnaIllegalStateException, JnaOperationFailedException,
                JnaTimeoutException {
            try {
                // The whole written array is formatted as hex, for example {0x1B,0x40}, and the
                // string is built eagerly before debug is called, whatever the log level.
                logger.debug("write(data=%s, timeout=%d) called", new Object[] { ByteBuffer.toCharSequence(data), timeout });
                port.write(data, timeout);
                logger.trace("write() returns");
            } catch (final JnaDeviceNotConnectedException e) {
                logger.debug("write() failed", e);
                throw e;
            } catch (final JnaIllegalStateException e) {
                logger.debug("write() failed", e);
                throw e;
            } catch (final JnaOperationFailedException e) {
                logger.debug("write() failed", e);
                throw e;
            } catch (final JnaTimeoutException e) {
                logger.debug("write() failed", e);
                throw e;
            } catch (final IllegalArgumentException e) {
                logger.debug("write() failed", e);
                throw e;
            } catch (final Throwable t) {
                logger.fatal("write() failed unexpectedly", t);
                throw new JnaOperationFailedException("FATAL ERROR", t);
            }
        }

        @Override
        public int read(final byte[] buffer, final int timeout) throws JnaDeviceNotConnectedException, JnaIllegalStateException, JnaOperationFailedException {
            try {
                // Branches so that a null buffer can be logged without dereferencing its length.
                if (buffer == null) {
                    logger.trace("read(buffer=null, timeout=%d) called", timeout);
                } else {
                    logger.trace("read(buffer.length=%d, timeout=%d) called", new Object[] { buffer.length, timeout });
                }
                final int ret = port.read(buffer, timeout);
                // Only the first ret bytes are logged; a ret of zero or less gives "{}", and a
                // null buffer gives "null".
                logger.debug("read() returns %s", ByteBuffer.toCharSequence(buffer, ret));
                return ret;
            } catch (final JnaDeviceNotConnectedException e) {
                logger.debug("read() failed", e);
                throw e;
            } catch (final JnaIllegalStateException e) {
                logger.debug("read() failed", e);
                throw e;
            } catch (final JnaOperationFailedException e) {
                logger.debug("read() failed", e);
                throw e;
            } catch (final IllegalArgumentException e) {
                logger.debug("read() failed", e);
                throw e;
            } catch (final Throwable t) {
                logger.fatal("read() failed unexpectedly", t);
                throw new JnaOperationFailedException("FATAL ERROR", t);
            }
        }
    }

    private static final class LoggerWrappedBeeper implements IBeeper {

        private final IBeeper beeper;
        private final WNLogger logger;

        private LoggerWrappedBeeper(final IBeeper beeper, final WNLogger logger) {
            this.beeper = beeper;
            this.logger = logger;
        }

        @Override
        public void blockingBeep(final int frequency, final int duration) throws JnaOperationFailedException {
            try {
                // The message is built by string concatenation here, so it is assembled even when
                // trace logging is off.
                logger.trace("blockingBeep(frequency=" + frequency + ", duration=" + duration + ") called");
                beeper.blockingBeep(frequency, duration);
                logger.trace("blockingBeep() returns");
            } catch (final JnaOperationFailedException e) {
                logger.debug("blockingBeep() failed", e);
                throw e;
            } catch (final Throwable t) {
                // This method declares only JnaOperationFailedException, so any other failure,
                // including other JnaException types the wrapped beeper may throw, is logged as
                // fatal and wrapped.
                logger.fatal("blockingBeep() failed unexpectedly", t);
                throw new JnaOperationFailedException("FATAL ERROR", t);
            }
        }
    }
}
