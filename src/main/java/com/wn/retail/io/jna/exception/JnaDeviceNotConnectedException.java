/*
 * Signals a lost device connection, always tagging the exception with the Disconnected error so
 * isDeviceDisconnected() reports true.
 */
package com.wn.retail.io.jna.exception;

/**
 * @see JnaException
 */
public class JnaDeviceNotConnectedException extends JnaException
{

    private static final long serialVersionUID = 1L;

    public JnaDeviceNotConnectedException()
    {
        super(JnaIoError.Disconnected);
    }

    public JnaDeviceNotConnectedException(String message)
    {
        super(JnaIoError.Disconnected, message);
    }

}
