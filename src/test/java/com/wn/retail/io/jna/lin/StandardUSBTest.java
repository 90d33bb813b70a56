/*
 * Integration tests that drive a USB print port from JnaFactory through open, write, read and
 * close against a printer tree that a shell script lays out in a temporary folder. The class setup
 * runs the script once and points the system property wnposusb.root at that folder, which WNPOSUSB
 * reads on each open, so every test sees the same device. The tests check that written bytes are
 * read back, the state changes, refused out-of-state calls, a missing device and the timeout of an
 * empty read.
 */
package com.wn.retail.io.jna.lin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wn.retail.io.jna.ISimplePort;
import com.wn.retail.io.jna.ISimplePort.State;
import com.wn.retail.io.jna.JnaFactory;
import com.wn.retail.io.jna.exception.JnaDeviceNotConnectedException;
import com.wn.retail.io.jna.exception.JnaException;
import com.wn.retail.io.jna.exception.JnaIllegalStateException;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the port through JnaFactory against the stand-in printer of stubs/usb-printer.sh.
 */
public class StandardUSBTest {

    /**
     * These ids match the 0x04b8 and 0x0202 given to the script; product id 0x0203 is used where
     * no device may be found.
     */
    private static final int VENDOR_ID = 0x04b8;
    private static final int PRODUCT_ID = 0x0202;

    @ClassRule
    public static final TemporaryFolder ROOT = new TemporaryFolder();

    @BeforeClass
    public static void layOutThePrinter() throws Exception {
        // The basedir property lets the script path resolve from the module folder, falling back
        // to the working directory.
        final File script = new File(System.getProperty("basedir", "."), "stubs/usb-printer.sh");
        final Process process = new ProcessBuilder("sh", script.getPath(), ROOT.getRoot().getPath(), "0x04b8", "0x0202", "0")
                .inheritIO().start();
        // The script must exit with 0, or the whole class fails in setup.
        assertEquals(0, process.waitFor());
        // Set after the script ran, so open() scans ROOT/sys/class/usbmisc and opens its node
        // under ROOT/dev/usb.
        System.setProperty("wnposusb.root", ROOT.getRoot().getPath());
    }

    @Test
    public void writtenBytesComeBackFromRead() throws JnaException {
        final ISimplePort port = JnaFactory.getUsbPrintDevice(VENDOR_ID, PRODUCT_ID, 0);
        port.open();
        assertEquals(State.OPEN, port.getState());
        port.write(new byte[] { 0x1B, 0x40, 'h', 'i' }, 1000);
        final byte[] buffer = new byte[16];
        final int count = port.read(buffer, 1000);
        // copyOf to count drops the unused tail of the 16-byte buffer.
        assertArrayEquals(new byte[] { 0x1B, 0x40, 'h', 'i' }, Arrays.copyOf(buffer, count));
        port.close();
        assertEquals(State.CLOSED, port.getState());
    }

    @Test
    public void openOfAnAbsentDeviceFailsAsNotConnected() throws JnaException {
        final ISimplePort port = JnaFactory.getUsbPrintDevice(VENDOR_ID, 0x0203, 0);
        try {
            port.open();
            fail("no device has these ids");
        } catch (final JnaDeviceNotConnectedException e) {
            // An absent device must report itself as disconnected, and the port stays CLOSED after
            // the failed open.
            assertTrue(e.isDeviceDisconnected());
        }
        assertEquals(State.CLOSED, port.getState());
    }

    @Test
    public void portRefusesCallsOutOfState() throws JnaException {
        final ISimplePort port = JnaFactory.getUsbPrintDevice(VENDOR_ID, PRODUCT_ID, 0);
        try {
            port.read(new byte[1], 10);
            fail("read before open");
        } catch (final JnaIllegalStateException e) {
            // expected
        }
        try {
            port.write(new byte[1], 10);
            fail("write before open");
        } catch (final JnaIllegalStateException e) {
            // expected
        }
        // The second open fails but the first one holds, so close in finally returns the port to
        // CLOSED for the other tests.
        port.open();
        try {
            port.open();
            fail("second open");
        } catch (final JnaIllegalStateException e) {
            // expected
        } finally {
            port.close();
        }
    }

    @Test
    public void readWithNothingToReadReturnsZeroAfterItsTimeout() throws JnaException {
        final ISimplePort port = JnaFactory.getUsbPrintDevice(VENDOR_ID, PRODUCT_ID, 0);
        port.open();
        try {
            final long start = System.nanoTime();
            // With nothing written, poll returns 0 at the timeout and read hands that 0 on instead
            // of throwing.
            assertEquals(0, port.read(new byte[8], 200));
            // Nanoseconds are divided by 1000000 to give milliseconds; 190 lets the measured wait
            // fall up to 10 ms short of the 200 ms timeout.
            assertTrue((System.nanoTime() - start) / 1000000L >= 190);
        } finally {
            port.close();
        }
    }
}
