/*
 * A fixed set of error kinds, each holding a readable description. The private constructor means
 * only these six constants exist, so callers may compare them with ==.
 */
package com.wn.retail.io.jna.exception;

public final class JnaIoError
{

    public static final JnaIoError Disconnected = new JnaIoError("device connection lost");
    public static final JnaIoError State = new JnaIoError("operation not allowed in current state");
    public static final JnaIoError Timeout = new JnaIoError("operation timed out");
    public static final JnaIoError General = new JnaIoError("general error occurred");
    public static final JnaIoError Argument = new JnaIoError("invalid argument");
    public static final JnaIoError Claimed = new JnaIoError("device is already claimed by another instance");


    /**
     * JnaException uses this as its message when no other message is given.
     */
    private final String description;

    private JnaIoError(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
