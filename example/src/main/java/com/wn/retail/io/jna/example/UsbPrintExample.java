package com.wn.retail.io.jna.example;

import com.wn.retail.io.jna.ByteBuffer;
import com.wn.retail.io.jna.ISimplePort;
import com.wn.retail.io.jna.JnaFactory;
import com.wn.retail.io.jna.exception.JnaException;

import java.nio.charset.StandardCharsets;

/**
 * Example: writes a text to a USB print device, prints what it answers, then beeps.
 */
public final class UsbPrintExample {

    private static final int TIMEOUT_MILLIS = 2000;

    private UsbPrintExample() {
        // avoid instantiation
    }

    /**
     * Runs the example.
     *
     * @param args
     *            the vendor id, the product id, the interface number (such as 0x04b8 0x0202 0) and a text
     */
    public static void main(final String[] args) {
        if (args.length != 4) {
            System.out.println("usage: UsbPrintExample VENDOR_ID PRODUCT_ID INTERFACE_NUMBER TEXT");
            return;
        }
        // Integer.decode takes decimal, 0x or # hex, or octal with a leading 0, so "0x04b8" works;
        // a malformed id throws NumberFormatException, which is not caught here.
        final ISimplePort port = JnaFactory.getUsbPrintDevice(Integer.decode(args[0]), Integer.decode(args[1]), Integer.decode(args[2]));
        System.out.println("state: " + port.getState());
        try {
            port.open();
            System.out.println("opened, state: " + port.getState());
            port.write(args[3].getBytes(StandardCharsets.UTF_8), TIMEOUT_MILLIS);
            final byte[] answer = new byte[256];
            final int count = port.read(answer, TIMEOUT_MILLIS);
            // Only the first count bytes are shown, once as UTF-8 text and once as hex, so bytes
            // that are not valid text still show up.
            System.out.println("read: " + new String(answer, 0, count, StandardCharsets.UTF_8) + " " + ByteBuffer.toCharSequence(answer, count));
            port.close();
            System.out.println("closed, state: " + port.getState());
        } catch (final JnaException e) {
            System.out.println("port failed: " + e.getMessage());
        }
        // The beep is tried even when the port failed, because that failure was caught above.
        try {
            // Off Windows this throws JnaOperationFailedException (see JnaFactoryTest), which is
            // reported below.
            JnaFactory.getBeeper().blockingBeep(880, 200);
            System.out.println("beeped");
        } catch (final JnaException e) {
            System.out.println("beep failed: " + e.getMessage());
        }
    }
}
