package com.ellefen.autorestphoenix.api.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection's structured log: {@link #clear()} starts a record, {@link #put(String, Object)}
 * adds key=value pairs, and {@link #log(Level, String)} writes "tag: k=v, ..." to the driver's
 * logger.
 */
public class LoadLog
{
    /**
     * The driver's logger.
     */
    public static final Logger logger = Logger.getLogger("com.ellefen.autorestphoenix");

    private final StringBuilder record = new StringBuilder();

    /**
     * True when records are written, i.e. the logger takes FINE messages.
     */
    public boolean isEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    public void clear() {
        record.setLength(0);
    }

    public void put(String key, Object value) {
        if (record.length() > 0) {
            record.append(", ");
        }
        record.append(key).append('=').append(value);
    }

    public void addError(String message) {
        put("error", message);
    }

    /**
     * Writes the record under the tag, then starts a new record.
     */
    public void log(Level level, String tag) {
        if (logger.isLoggable(level)) {
            logger.log(level, record.length() == 0 ? tag : tag + ": " + record);
        }
        clear();
    }

    public void log(Level level, String message, Throwable thrown) {
        logger.log(level, message, thrown);
    }
}
