/*
 * Signals a timed-out operation with the Timeout error, optionally recording how many elements
 * were processed first.
 */
package com.wn.retail.io.jna.exception;

/**
 * @see JnaException
 */
public class JnaTimeoutException extends JnaException
{
    private static final long serialVersionUID = 1L;

    public JnaTimeoutException()
    {
        super(JnaIoError.Timeout);
    }

    public JnaTimeoutException(int processedData, String message)
    {
        super(JnaIoError.Timeout, processedData, message);
    }
}
