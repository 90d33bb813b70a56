package com.wn.retail.io.jna;

import com.wn.retail.io.jna.exception.JnaDeviceNotConnectedException;
import com.wn.retail.io.jna.exception.JnaIllegalStateException;
import com.wn.retail.io.jna.exception.JnaOperationFailedException;
import com.wn.retail.io.jna.exception.JnaTimeoutException;

/**
 * A byte port to one device with synchronous read and write.
 */
public interface ISimplePort {

    /**
     * Describes the state of a port as defined for state machines.
     * 
     * 
     */
    public enum State {

        /**
         * The device is closed.
         */
        CLOSED
        /**
         * The device is opening.
         */
        , OPENING
        /**
         * The device is ready for read and write.
         */
        , OPEN
        /**
         * The connection to the device has been lost.
         */
        , CONNECT_LOST
        /**
         * The device is being closed.
         */
        , CLOSING

    }

    /**
     * Returns the intended state as defined for state machines. If
     * the port has not yet been used or if it has been closed the
     * result will be {@link State#CLOSED}. It shall return
     * {@link State#CONNECT_LOST} if an opened
     * device has lost its connection to the host.
     * 
     * 
     * @return
     *         return the device state as
     *         {@link State}.
     */
    public State getState();

    /**
     * Open a connection to the device.
     */
    public void open() throws JnaIllegalStateException, JnaOperationFailedException, JnaDeviceNotConnectedException;

    /**
     * Close a connection to the device.
     */
    public void close() throws JnaIllegalStateException, JnaOperationFailedException;

    /**
     * Write synchronously to the device port. It waits until all data was
     * successfully transmitted or a timeout error occurs.
     * 
     * @param buffer
     *            The byte array to send.
     * 
     * @param timeoutMillis
     *            If the timeout is exceeded while sending the data a JnaTimeoutException
     *            is thrown.
     */
    public void write(final byte[] buffer, final int timeoutMillis) throws JnaDeviceNotConnectedException, JnaIllegalStateException, JnaOperationFailedException, JnaTimeoutException;

    /**
     * Read synchronously from the device port.
     * 
     * @param buffer
     *            the buffer receiving the read bytes
     * @param timeoutMillis
     *            the read timeout in milliseconds
     * 
     * @return the count of read bytes
     */
    public int read(final byte[] buffer, final int timeoutMillis) throws JnaDeviceNotConnectedException, JnaIllegalStateException, JnaOperationFailedException;
}
