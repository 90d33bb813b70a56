package com.wn.log;

import java.util.logging.Logger;

/**
 * Replacement of the maker's logging library, which can't be had here: hands out a {@link WNLogger}
 * over java.util.logging.
 */
public final class WNLoggerFactory {

    private WNLoggerFactory() {
        // avoid instantiation
    }

    /**
     * Returns a logger that hands on to the java.util.logging logger of the given name.
     *
     * @param name
     *            the logger name, usually a class name
     * @return the logger
     */
    public static WNLogger getLogger(final String name) {
        return new WNLogger(Logger.getLogger(name));
    }
}
