/*
 * Drives one USB device, chosen by vendor id, product id and interface number, as a simple port
 * whose open, close, read and write call the native WNPOSUSB layer. State moves CLOSED, OPENING,
 * OPEN, and from OPEN or CONNECT_LOST through CLOSING back to CLOSED. Checks and changes happen
 * under one lock, which is released before each native call. Separate in-progress flags allow at
 * most one read and one write at a time, and the two may overlap. A native -10 result raises
 * JnaDeviceNotConnectedException and, during read or write, moves the port to CONNECT_LOST.
 */
package com.wn.retail.io.jna.lin;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.io.jna.ISimplePort;
import com.wn.retail.io.jna.JnaFactory;
import com.wn.retail.io.jna.exception.JnaDeviceNotConnectedException;
import com.wn.retail.io.jna.exception.JnaIllegalStateException;
import com.wn.retail.io.jna.exception.JnaOperationFailedException;
import com.wn.retail.io.jna.exception.JnaTimeoutException;
import com.wn.retail.jpos113base.usb.WNPOSUSB;


public final class StandardUSB implements ISimplePort
{

    private final WNLogger logger = WNLoggerFactory.getLogger(getClass().getName());


    /**
     * Guards each check and change of state and of the in-progress flags, and is never held during
     * a native call, so a blocked read does not stop other threads from taking it.
     */
    private final Object syncStateTransition = new Object();
    /**
     * Volatile so getState can read it without the lock and still see the latest transition.
     */
    private volatile State state = State.CLOSED;
    /**
     * Set under the lock when an operation starts, and cleared without the lock in the finally
     * block once the native call ends.
     */
    private volatile boolean isReadInProgress = false;
    private volatile boolean isWriteInProgress = false;

    private final int usbVendorId;
    private final int usbProductId;
    private final int usbMiNumber;

    private final WNPOSUSB usb = new WNPOSUSB();


    /**
     * Instantiates a new Standard USB (JnaFactory use only).
     *
     * @param usbVendorId  the vendor id
     * @param usbProductId the product id
     * @param usbMiNumber  the interface number (negative values are treated as 0)
     */
    public StandardUSB(int usbVendorId, int usbProductId, int usbMiNumber)
    {
        JnaFactory.validateFactoryInstantiation();
        this.usbVendorId = usbVendorId;
        this.usbProductId = usbProductId;
        this.usbMiNumber = usbMiNumber < 0 ? 0 : usbMiNumber;
    }


    @Override
    public State getState()
    {
        return state;
    }

    @Override
    public void open() throws JnaIllegalStateException, JnaOperationFailedException,
            JnaDeviceNotConnectedException
    {

        // Lets the finally block tell success from any thrown exception, unchecked ones included,
        // without catching them.
        boolean isOpenSuccessful = false;
        synchronized(syncStateTransition)
        {
            if (state != State.CLOSED)
            {
                throw new JnaIllegalStateException("operation not allowed while in state " +
                        state.name());
            }

            // While OPENING, concurrent open, close, read and write all fail with an illegal-state
            // error as the native open runs outside the lock.
            state = State.OPENING;
        }

        try
        {
            usb.setDeviceParams2(usbVendorId, usbProductId, usbMiNumber, 0);
            final int ret = usb.open();
            if (ret < 0)
            {
                // Only -10 gets its own exception. Any other negative value, e.g. -3, becomes a
                // general failure that carries the value.
                switch (ret)
                {
                    case -10: // native code reports missing device
                        throw new JnaDeviceNotConnectedException("device not connected");
                    default:
                        throw new JnaOperationFailedException("open failed with ret = " + ret);
                }
            }
            isOpenSuccessful = true;
        }
        finally
        {
            synchronized(syncStateTransition)
            {
                // Any failure returns the port to CLOSED, so open can be tried again.
                state = (isOpenSuccessful ? State.OPEN : State.CLOSED);
            }
        }
    }

    @Override
    public void close() throws JnaIllegalStateException
    {
        synchronized(syncStateTransition)
        {
            switch (state)
            {
                // Closing an already closed port does nothing.
                case CLOSED:
                    return;

                // A port that lost its device can still be closed, so the native handle is closed
                // after a disconnect.
                case CONNECT_LOST:
                case OPEN:
                    state = State.CLOSING;
                    break;

                // Any other state, such as OPENING or CLOSING, is rejected, so two closes cannot
                // both reach the native close.
                default:
                    throw new JnaIllegalStateException("operation not allowed while in state " + state.name());
            }

        }
        try
        {
            usb.close();
        }
        finally
        {
            // Set even if the native close throws, so a failed close still leaves the port
            // reopenable.
            state = State.CLOSED;
        }

    }

    @Override
    public void write(final byte[] data, final int timeout) throws JnaDeviceNotConnectedException,
            JnaIllegalStateException, JnaOperationFailedException, JnaTimeoutException
    {

        synchronized(syncStateTransition)
        {
            // Checked before state, so a second concurrent write is refused even while the port is
            // OPEN.
            if(isWriteInProgress)
            {
                throw new JnaIllegalStateException(
                        "operation not allowed while another write is in progress");
            }

            switch (state)
            {
                // A lost device fails fast without calling the native layer again, and only close
                // leaves this state.
                case CONNECT_LOST:
                    throw new JnaDeviceNotConnectedException("device has been lost or disconnected");
                case OPEN:
                    // Claimed under the lock, so no other writer can slip in between the check and
                    // the set.
                    isWriteInProgress = true;
                    break;
                default:
                    throw new JnaIllegalStateException("operation not allowed while in state " +
                            state.name());
            }
        }

        try
        {
            final int ret = usb.write(data, timeout);
            if (ret < 0)
            {
                // Here -1 becomes a timeout, -10 a disconnect, and any other negative value a
                // general failure.
                switch (ret)
                {
                    case -10: // native code reports missing device
                        throw new JnaDeviceNotConnectedException("device not connected");
                    case -1: // native code reports timeout
                        throw new JnaTimeoutException();
                    default:
                        throw new JnaOperationFailedException(" write failed, native code returned ret = " + ret);
                }
            }
            // A non-negative count below the data length, e.g. 5 of 8 bytes, is a failure, because
            // write returns no count to the caller.
            if (ret != data.length)
            {
                throw new JnaOperationFailedException("incomplete write");
            }
        }
        catch (JnaDeviceNotConnectedException e)
        {
            // Only a disconnect changes state. Timeouts and other failures leave the port OPEN, so
            // the caller may retry.
            synchronized(syncStateTransition)
            {
                state = State.CONNECT_LOST;
            }
            throw e;
        }
        finally
        {
            // Cleared on every exit, success or exception, so the next write is not refused.
            isWriteInProgress = false;
        }

    }

    @Override
    public int read(final byte[] buffer, final int timeout) throws JnaDeviceNotConnectedException,
            JnaIllegalStateException, JnaOperationFailedException
    {
        synchronized(syncStateTransition)
        {
            // Independent of the write flag, so a read may run while a write is in progress.
            if(isReadInProgress)
            {
                throw new JnaIllegalStateException(
                        "operation not allowed while another read is in progress");
            }

            switch (state)
            {
                case CONNECT_LOST:
                    throw new JnaDeviceNotConnectedException("device has been lost or disconnected");
                case OPEN:
                    isReadInProgress = true;
                    break;
                default:
                    throw new JnaIllegalStateException("operation not allowed while in state " +
                            state.name());
            }
        }

        try
        {
            // May block up to timeout outside the lock. A non-negative result is passed back to
            // the caller as the read count.
            final int ret = usb.read(buffer, timeout);
            if (ret < 0)
            {
                // No code is mapped to a timeout here, so every negative value other than -10
                // becomes a general failure that carries the value.
                switch (ret)
                {
                    case -10: // native code reports missing device
                        throw new JnaDeviceNotConnectedException("device not connected");
                    default:
                        throw new JnaOperationFailedException(" read failed, native code returned ret = " + ret);
                }
            }
            return ret;
        }
        catch (JnaDeviceNotConnectedException e)
        {
            // As in write, CONNECT_LOST makes later reads and writes fail fast until close.
            synchronized(syncStateTransition)
            {
                state = State.CONNECT_LOST;
            }
            throw e;
        }
        finally
        {
            // Cleared on every exit, so a later read is accepted.
            isReadInProgress = false;
        }

    }
}
