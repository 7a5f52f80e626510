package com.ellefen.autorestphoenix.api;

/**
 * An unchecked driver error carrying a SQL state and a vendor code. At the JDBC boundary it
 * reaches the caller as an SQLException with that state and code.
 */
public class DriverException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final String sqlState;
    private final int vendorCode;

    public DriverException(Throwable cause, String message, String sqlState, int vendorCode) {
        super(message, cause);
        this.sqlState = sqlState;
        this.vendorCode = vendorCode;
    }

    public String getSQLState() {
        return sqlState;
    }

    public int getErrorCode() {
        return vendorCode;
    }
}
