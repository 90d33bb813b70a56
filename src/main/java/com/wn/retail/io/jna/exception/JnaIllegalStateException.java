/*
 * Signals a call made in a state that forbids it, tagged with the State error.
 */
package com.wn.retail.io.jna.exception;

/**
 * @see JnaException
 */
public class JnaIllegalStateException extends JnaException
{
    private static final long serialVersionUID = 1L;

    public JnaIllegalStateException(String message)
    {
        super(JnaIoError.State, message);
    }
}
