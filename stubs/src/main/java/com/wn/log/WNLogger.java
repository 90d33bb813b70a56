package com.wn.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replacement of the maker's logging library, which can't be had here: only the members that the
 * project calls. Formats are printf-style and are formatted only when the level is loggable; trace
 * logs at FINEST, debug at FINE, warn at WARNING and fatal at SEVERE.
 */
public final class WNLogger {

    private final Logger logger;

    WNLogger(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs at FINEST.
     *
     * @param format
     *            the printf-style format, logged as it is without arguments
     * @param args
     *            the format arguments
     */
    public void trace(final CharSequence format, final Object... args) {
        log(Level.FINEST, format, args);
    }

    /**
     * Logs at FINE.
     *
     * @param format
     *            the printf-style format, logged as it is without arguments
     * @param args
     *            the format arguments
     */
    public void debug(final CharSequence format, final Object... args) {
        log(Level.FINE, format, args);
    }

    /**
     * Logs a message and a throwable at FINE.
     *
     * @param message
     *            the message
     * @param t
     *            the throwable
     */
    public void debug(final String message, final Throwable t) {
        logger.log(Level.FINE, message, t);
    }

    /**
     * Logs at WARNING.
     *
     * @param format
     *            the printf-style format, logged as it is without arguments
     * @param args
     *            the format arguments
     */
    public void warn(final CharSequence format, final Object... args) {
        log(Level.WARNING, format, args);
    }

    /**
     * Logs a message and a throwable at WARNING.
     *
     * @param message
     *            the message
     * @param t
     *            the throwable
     */
    public void warn(final String message, final Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    /**
     * Logs a message and a throwable at SEVERE.
     *
     * @param message
     *            the message
     * @param t
     *            the throwable
     */
    public void fatal(final String message, final Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    private void log(final Level level, final CharSequence format, final Object[] args) {
        if (logger.isLoggable(level)) {
            final String text = format.toString();
            logger.log(level, args.length == 0 ? text : String.format(text, args));
        }
    }
}
