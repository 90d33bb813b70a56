/*
 * Unit tests of ByteBuffer as a first-in, first-out byte store: adding, reading out with get and
 * removeHead, masked prefix matching with startsWith, and hex formatting with toCharSequence. Each
 * test builds its own buffer, so no state is shared between them.
 */
package com.wn.retail.io.jna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ByteBufferTest {

    @Test
    public void bytesComeBackInOrderAfterCompactionAndGrowth() {
        // A capacity of 4 is small enough that the later adds need first a compaction and then a
        // larger array.
        final ByteBuffer buffer = new ByteBuffer(4);
        buffer.add(new byte[] { 1, 2, 3 });
        final byte[] head = new byte[2];
        assertEquals(2, buffer.get(head));
        assertArrayEquals(new byte[] { 1, 2 }, head);
        // fits only once the remaining byte is moved to the front
        buffer.add(new byte[] { 4, 5, 6 });
        // fits only in a larger array
        buffer.add(new byte[] { 7, 8, 9, 10, 99 }, 4);
        // 8 = the 1 byte left over + 3 + the first 4 bytes of the last array; the count argument 4
        // keeps the 99 out.
        assertEquals(8, buffer.size());
        assertArrayEquals(new byte[] { 3, 4, 5 }, buffer.removeHead(3));
        final byte[] rest = new byte[8];
        // get copies only the 5 bytes held and leaves the rest of the 8-byte array at 0; the size
        // of 0 that follows shows it also empties the buffer.
        assertEquals(5, buffer.get(rest));
        assertArrayEquals(new byte[] { 6, 7, 8, 9, 10, 0, 0, 0 }, rest);
        assertEquals(0, buffer.size());
    }

    @Test
    public void removeHeadOfMoreThanHeldThrowsAndKeepsTheData() {
        final ByteBuffer buffer = new ByteBuffer(8);
        buffer.add(new byte[] { 1, 2 });
        try {
            buffer.removeHead(3);
            fail("removeHead(3) of 2 bytes must throw");
        } catch (final IllegalArgumentException e) {
            // expected
        }
        // Getting both bytes back proves the failed removeHead(3) removed nothing.
        assertArrayEquals(new byte[] { 1, 2 }, buffer.removeHead(2));
    }

    @Test
    public void startsWithComparesMaskedHead() {
        final ByteBuffer buffer = new ByteBuffer(8);
        buffer.add(new byte[] { 0x1F, (byte) 0x80, 0x00 });
        // Each held byte is ANDed with its mask and compared: 0x1F & 0xF0 = 0x10 and 0x80 & 0xFF =
        // 0x80, so it matches; with mask 0xFF the first byte stays 0x1F, which is not 0x10.
        assertTrue(buffer.startsWith(new byte[] { (byte) 0xF0, (byte) 0xFF }, new byte[] { 0x10, (byte) 0x80 }));
        assertFalse(buffer.startsWith(new byte[] { (byte) 0xFF, (byte) 0xFF }, new byte[] { 0x10, (byte) 0x80 }));
        // A 4-byte pattern is longer than the 3 bytes held, which gives false rather than an
        // exception.
        assertFalse(buffer.startsWith(new byte[4], new byte[4]));
        try {
            buffer.startsWith(new byte[2], new byte[1]);
            fail("mask and result of other lengths must throw");
        } catch (final IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void toCharSequenceFormatsBytesAsHex() {
        assertEquals("{0x0A,0xFF}", ByteBuffer.toCharSequence(new byte[] { 0x0A, (byte) 0xFF }).toString());
        // The count argument limits the output to the first byte.
        assertEquals("{0x0A}", ByteBuffer.toCharSequence(new byte[] { 0x0A, (byte) 0xFF }, 1).toString());
        // null gives the text "null" rather than an exception.
        assertEquals("null", ByteBuffer.toCharSequence(null).toString());
    }
}
