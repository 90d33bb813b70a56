package com.dn.retail.utils;

/**
 * Replacement of the maker's utility library, which can't be had here: counts down a timeout that
 * starts when the calculator is made.
 */
public final class TimeoutCalculator {

    private final long deadlineNanos;

    /**
     * Starts counting.
     *
     * @param timeoutMillis
     *            the timeout in milliseconds
     */
    public TimeoutCalculator(final int timeoutMillis) {
        deadlineNanos = System.nanoTime() + timeoutMillis * 1000000L;
    }

    /**
     * @return true once the timeout has passed
     */
    public boolean isTimeout() {
        return System.nanoTime() - deadlineNanos >= 0;
    }

    /**
     * @return the milliseconds left, at least 1 so that it can be given to Object.wait
     */
    public long getNextTimeout() {
        final long leftMillis = (deadlineNanos - System.nanoTime() + 999999L) / 1000000L;
        return Math.max(1L, leftMillis);
    }
}
