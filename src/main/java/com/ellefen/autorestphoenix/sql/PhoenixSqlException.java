package com.ellefen.autorestphoenix.sql;

import com.ellefen.autorestphoenix.api.PhoenixException;

/**
 * An error raised by the SQL engine, or copied from one, keeping its SQL state and vendor code.
 */
public class PhoenixSqlException extends PhoenixException
{
    private static final long serialVersionUID = 1L;

    public PhoenixSqlException(Throwable cause, String message, String sqlState, int vendorCode) {
        super(cause, message, sqlState, vendorCode);
    }
}
