/*
 * A checked exception that pairs a message with one of the fixed JnaIoError constants. The
 * one-argument constructor uses that constant's description as the message, and
 * isDeviceDisconnected() checks the constant by identity.
 */
package com.wn.retail.io.jna.exception;

public class JnaException extends Exception
{

    private static final long serialVersionUID = 1L;

    private final JnaIoError error;


    /**
     * Zero in every constructor except the one that takes processedData.
     */
    private final int numberOfProcessedElements;


    public JnaException(JnaIoError error)
    {
        super(error.getDescription());
        this.error = error;
        this.numberOfProcessedElements = 0;
    }


    public JnaException(JnaIoError error, String message)
    {
        super(message);
        this.error = error;
        this.numberOfProcessedElements = 0;
    }

    public JnaException(JnaIoError error, String message, Throwable t)
    {
        super(message, t);
        this.error = error;
        this.numberOfProcessedElements = 0;
    }
    public JnaException(JnaIoError error, int processedData, String message)
    {
        super(message);
        this.error = error;
        this.numberOfProcessedElements = processedData;
    }

    public boolean isDeviceDisconnected()
    {
        return this.error == JnaIoError.Disconnected;
    }
}
