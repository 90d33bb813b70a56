package com.wn.retail.io.jna;

/**
 * The internal byte buffer class. This byte buffer can handle incoming bytes and provides methods
 * to check and retrieve the acquired bytes.
 * 
 */
public final class ByteBuffer {

    /* ==================================================================
     * > PRIVATE MEMBERS
     * ================================================================== */

    /** synchronization object used to protect the buffer access */
    private final Object syncBufferAccess = new Object();

    /** the current buffer used to store the bytes */
    private byte[] buffer = null;

    /** the data offset into the buffer. The offset shall be increased after bytes are retrieved. */
    private int dataOffset = 0;

    /** the data length into the buffer. The data length shall be decreased after bytes are retrieved. */
    private int dataLength = 0;

    /** the increment size in bytes used to increase the buffer size */
    private final int bufferSizeIncrement;

    /* ==================================================================
     * > PUBLIC CONSTRUCT METHODS
     * ================================================================== */

    /**
     * Creates a new ByteBuffer instance.
     * 
     * @param initialCapacity
     *            the initial size in bytes
     */
    public ByteBuffer(final int initialCapacity) {
        // The capacity doubles as the growth step, so a zero capacity makes every later growth
        // exactly as large as the data being added.
        buffer = new byte[initialCapacity];
        bufferSizeIncrement = initialCapacity;
    }

    /* ==================================================================
     * > PUBLIC API METHODS
     * ================================================================== */

    /**
     * Clear method of the buffer. After this instance doesn't know any data and if a get will be called after a clear it
     * will return zero.
     */
    public void clear() {
        synchronized (syncBufferAccess) {
            dataOffset = 0;
            dataLength = 0;
        }
    }

    /**
     * Returns the current length of the sum of all added bytes.
     * 
     * @return the current waiting bytes
     */
    public int size() {
        synchronized (syncBufferAccess) {
            return dataLength;
        }
    }

    /**
     * Reads bytes into an given array. The data will be copied into the target buffer and the internal reference to the
     * read bytes will be deleted if target buffer is smaller than the data length some bytes will remain inside this
     * byte buffer.
     * 
     * @param targetBuffer
     *            the target buffer
     * @return the length of copied bytes, zero equals no data
     */
    public int get(byte[] targetBuffer) {
        if (targetBuffer == null) {
            return 0;
        }

        int ret = 0;
        synchronized (syncBufferAccess) {
            // Copies at most what the target can hold; the rest stays buffered for the next call.
            // An empty target returns zero and leaves the data untouched.
            ret = Math.min(targetBuffer.length, dataLength);
            System.arraycopy(buffer, dataOffset, targetBuffer, 0, ret);
            dataOffset += ret;
            dataLength -= ret;
            // Once drained, the offset goes back to zero so later adds start at the front and need
            // no compaction.
            if (dataLength == 0) {
                dataOffset = 0;
            }
        }
        return ret;
    }

    /**
     * Puts bytes into this byte buffer.
     * 
     * @param sourceBuffer
     *            the given source buffer
     * @param sourceBufferLength
     *            the source buffer length
     */
    public void add(final byte[] sourceBuffer, final int sourceBufferLength) {
        if (sourceBuffer == null) {
            return;
        }

        synchronized (syncBufferAccess) {
            // the buffer is too small, so it should be resized
            if (buffer.length - dataLength < sourceBufferLength) {
                // The new size is at least one growth step more than the old one. For example, a
                // buffer of 16 bytes with a step of 16, holding 10 bytes and getting 20 more,
                // grows to max(30, 32) = 32.
                final byte[] newBuffer = new byte[Math.max(sourceBufferLength + dataLength, buffer.length + bufferSizeIncrement)];
                // Only the live bytes are copied, so the data starts at index zero in the new
                // array.
                System.arraycopy(buffer, dataOffset, newBuffer, 0, dataLength);
                buffer = newBuffer;
                dataOffset = 0;
            }
            // the buffer has a read offset
            else if (buffer.length - dataOffset - dataLength < sourceBufferLength) {
                System.arraycopy(buffer, dataOffset, buffer, 0, dataLength);
                dataOffset = 0;
            }
            // Appends straight after the live data. The earlier branches guarantee there is enough
            // room.
            System.arraycopy(sourceBuffer, 0, buffer, dataOffset + dataLength, sourceBufferLength);
            dataLength += sourceBufferLength;
        }

    }

    /**
     * Puts bytes into this byte buffer. The source length will be the source size.
     * 
     * @param sourceBuffer
     *            the given source buffer
     */
    public void add(final byte[] sourceBuffer) {
        if (sourceBuffer == null) {
            return;
        }

        this.add(sourceBuffer, sourceBuffer.length);
    }

    /**
     * Removes bytes at the start of the internal buffer.
     * 
     * @param bytesToRemove
     *            the bytes to remove
     * @return a copy of the removed buffer
     */
    public byte[] removeHead(final int bytesToRemove) {
        synchronized (syncBufferAccess) {
            // Asking for more than is buffered fails and leaves the buffer unchanged. A request
            // for zero bytes returns an empty array.
            if (dataLength < bytesToRemove) {
                throw new IllegalArgumentException();
            }

            final byte[] ret = new byte[bytesToRemove];
            System.arraycopy(buffer, dataOffset, ret, 0, bytesToRemove);
            dataOffset += bytesToRemove;
            dataLength -= bytesToRemove;

            if (dataLength == 0) {
                dataOffset = 0;
            }
            return ret;
        }
    }

    /**
     * Checks whether the buffered data starts with bytes that, masked with the given mask, equal the given result.
     * 
     * @param mask
     *            the mask
     * @param result
     *            the expected masked bytes
     * @return true, if the buffered data matches
     */
    public boolean startsWith(final byte[] mask, final byte[] result) {
        synchronized (syncBufferAccess) {
            // Both arrays must pair byte for byte. A null mask or result throws a
            // NullPointerException here.
            if (mask.length != result.length) {
                throw new IllegalArgumentException();
            }

            if (dataLength < mask.length) {
                return false;
            }

            // Only the first mask.length buffered bytes are compared. An empty mask always
            // matches.
            for (int i = dataOffset; i < dataOffset + mask.length; i++) {
                // calculate the relative byte array index and mask it, that it
                // will be also negative values
                if ((0xff & mask[i - dataOffset] & buffer[i]) != (0xff & result[i - dataOffset])) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Formats bytes for logging as "{0x0A,0xFF}". A null array gives "null".
     */
    public static CharSequence toCharSequence(final byte[] in) {
        final int length = (in == null) ? 0 : in.length;
        return toCharSequence(in, length);
    }

    /**
     * Shows at most length bytes and never more than the array holds, so a negative length prints
     * "{}".
     */
    public static CharSequence toCharSequence(final byte[] in, final int length) {
        if (in == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; (i < in.length) && (i < length); i++) {
            sb.append((i == 0) ? "" : ",").append(toCharSequence(in[i]));
        }
        return sb.append("}");
    }

    public static CharSequence toCharSequence(final byte b) {
        // Pads to two hex digits: 5 gives "0x05" and -1 gives "0xFF".
        return new StringBuilder(((0xff & b) <= 0xf) ? "0x0" : "0x").append(Integer.toHexString(0xff & b).toUpperCase());
    }

}
