/*
 * Signals a device operation that failed with no more specific kind, tagged with the General
 * error. It may carry a message and a cause.
 */
package com.wn.retail.io.jna.exception;

/**
 * @see JnaException
 */
public class JnaOperationFailedException extends JnaException
{
    private static final long serialVersionUID = 1L;

    public JnaOperationFailedException()
    {
        super(JnaIoError.General);
    }

    public JnaOperationFailedException(String message)
    {
        super(JnaIoError.General, message);
    }

    public JnaOperationFailedException(String message, Throwable t)
    {
        super(JnaIoError.General, message, t);
    }
}
