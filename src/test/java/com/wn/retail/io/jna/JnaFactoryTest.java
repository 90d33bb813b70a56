/*
 * Tests of what JnaFactory hands out when no device is at hand: the beeper call is expected to
 * fail, a StandardUSB built directly is refused, and a read on an unopened USB print port is
 * logged at FINEST before its failure is logged with the exception. The logging test changes a
 * shared java.util.logging logger and restores it in a finally block.
 */
package com.wn.retail.io.jna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wn.retail.io.jna.exception.JnaIllegalStateException;
import com.wn.retail.io.jna.exception.JnaOperationFailedException;
import com.wn.retail.io.jna.lin.StandardUSB;
import com.wn.retail.io.jna.win.usbprint.USBPrintSysAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class JnaFactoryTest {

    @Test(expected = JnaOperationFailedException.class)
    public void beepFailsOffWindows() throws Exception {
        JnaFactory.getBeeper().blockingBeep(880, 10);
    }

    @Test(expected = SecurityException.class)
    public void portBuiltOutsideTheFactoryIsRefused() {
        // Building the port outside the factory is expected to throw SecurityException.
        new StandardUSB(1, 2, 0);
    }

    @Test
    public void portCallsAreLogged() throws Exception {
        final Logger logger = Logger.getLogger(USBPrintSysAccess.class.getName());
        final List<LogRecord> records = new ArrayList<>();
        final Handler handler = new Handler() {
            @Override
            public void publish(final LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Level.ALL lets FINEST records reach the handler; setLevel(null) afterwards makes the
        // logger inherit its parent's level again.
        logger.setLevel(Level.ALL);
        logger.addHandler(handler);
        try {
            // The port was never opened, so read is expected to throw JnaIllegalStateException
            // after logging.
            JnaFactory.getUsbPrintDevice(1, 2, 0).read(new byte[3], 10);
        } catch (final JnaIllegalStateException e) {
            // expected: the port is not open
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
        // The last two records are taken from the end, so records the same logger wrote earlier do
        // not shift the indexes.
        final LogRecord called = records.get(records.size() - 2);
        assertEquals(Level.FINEST, called.getLevel());
        assertEquals("read(buffer.length=3, timeout=10) called", called.getMessage());
        final LogRecord failed = records.get(records.size() - 1);
        assertEquals("read() failed", failed.getMessage());
        assertTrue(failed.getThrown() instanceof JnaIllegalStateException);
    }
}
