package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.core.LoadLog;
import com.ellefen.autorestphoenix.sql.ConnectionContext;
import com.ellefen.autorestphoenix.sql.PhoenixSqlException;
import com.ellefen.autorestutil.UtilException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;

/**
 *
 * Helpers for creating driver errors.
 *
 */
public class PhoenixErrors
{
    /**
     * Creates an error for the given code and message arguments.
     */
    public static PhoenixException createError(int errorCode, Object[] args) {
        // Builds the error with no cause and zero as the third argument.
        return ErrorFactory.build(null, errorCode, 0, args);
    }
    /**
     * Get a logger instance to use in logging.  (If there is no current connection this value will be <code>null</code>)
     *
     */
    public static LoadLog getLogger() {
        // Null when no connection is current, so every caller must check before logging.
        ConnectionContext ctx = ConnectionContext.current();
        return ctx == null ? null : ctx.getLog();
    }

    /**
     * Logs the full exception at CONFIG, then copies its text, SQL state and vendor code.
     */
    public static PhoenixException toDriverError(SQLException ex) {
        LoadLog log = getLogger();
        if (log != null && log.isLoggable(Level.CONFIG)) {
            log.log(Level.CONFIG, "persist", ex);
        }
        return createException(ex.toString(), ex.getSQLState(), ex.getErrorCode());
    }

    /**
     * Utility errors carry no SQL state, so the general error state HY000 is used.
     */
    public static PhoenixException toDriverError(UtilException ex) {
        return createException(ex.getMessage(), "HY000", ex.getCode());
    }

    /**
     * Creates the exception with a non-negative error code.
     */
    public static PhoenixException createException(String message, String sqlState, int code) {
        LoadLog log = getLogger();
        if (log != null && log.isLoggable(Level.CONFIG)) {
            log.log(Level.CONFIG, "PhoenixException: " + message);
        }
        // Negative codes are flipped, e.g. -452 becomes 452.
        if (code >= 0) {
            return new PhoenixSqlException(null, message, sqlState, code);
        } else {
            return new PhoenixSqlException(null, message, sqlState, -code);
        }
    }

    /**
     * Call this version any time you catch an IOException.
     */
    public static PhoenixException throwIOError(IOException ex, String context) {
        // This always throws, so the declared return value is never produced.
        throw ErrorFactory.build(ex, ErrorCodes.ERROR_452, 26, new Object[] { ex.toString(), context});
    }
}
