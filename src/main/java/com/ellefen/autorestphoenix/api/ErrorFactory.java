package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.core.LoadLog;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Builds driver errors from a code and its arguments. The message is made from both, e.g.
 * "[AutoREST] error 9809: file:/x.rest", and the SQL state follows from the code.
 */
public class ErrorFactory
{
    public static PhoenixException build(Throwable cause, int code, int subCode, Object[] args) {
        StringBuilder sb = new StringBuilder("[AutoREST] error ").append(code);
        if (subCode != 0) {
            sb.append('.').append(subCode);
        }
        if (args != null && args.length > 0) {
            sb.append(": ");
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(args[i]);
            }
        }
        return new PhoenixException(cause, sb.toString(), sqlState(code), code);
    }

    public static PhoenixException create(int code, Object... args) {
        return build(null, code, 0, args);
    }

    /**
     * A driver error is returned as it is; an I/O failure gives error 452, anything else 201.
     */
    public static PhoenixException wrap(Throwable cause) {
        if (cause instanceof PhoenixException) {
            return (PhoenixException) cause;
        }
        return build(cause, codeOf(cause), 0, new Object[] { cause });
    }

    public static PhoenixException create(Throwable cause, String message) {
        return build(cause, codeOf(cause), 0, new Object[] { message, cause });
    }

    /**
     * Logs the cause at CONFIG to the connection's log, if any, then builds the error.
     */
    public static PhoenixException create(LoadLog log, Throwable cause, int code) {
        if (log != null && log.isLoggable(Level.CONFIG)) {
            log.log(Level.CONFIG, "error " + code, cause);
        }
        return build(cause, code, 0, new Object[] { cause.getMessage() });
    }

    public static PhoenixException missingProperty(String name) {
        return build(null, ErrorCodes.ERROR_9502, 0, new Object[] { name });
    }

    private static int codeOf(Throwable cause) {
        return cause instanceof IOException ? ErrorCodes.ERROR_452 : ErrorCodes.ERROR_201;
    }

    private static String sqlState(int code) {
        switch (code) {
        case ErrorCodes.ERROR_9073:
            return "0A000";
        case ErrorCodes.ERROR_9502:
            return "08001";
        default:
            return "HY000";
        }
    }
}
