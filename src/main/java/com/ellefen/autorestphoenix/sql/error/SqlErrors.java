package com.ellefen.autorestphoenix.sql.error;

import com.ellefen.autorestphoenix.api.DriverException;
import com.ellefen.autorestphoenix.api.ErrorFactory;

import java.sql.SQLException;

/**
 * Errors raised from the SQL layer.
 */
public class SqlErrors
{
    /**
     * The error as a JDBC caller gets it: a driver error keeps its SQL state and vendor code;
     * any other failure is the general error 201.
     */
    public static SQLException toSQLException(RuntimeException ex) {
        DriverException error = ex instanceof DriverException ? (DriverException) ex : ErrorFactory.wrap(ex);
        return new SQLException(error.getMessage(), error.getSQLState(), error.getErrorCode(), ex);
    }
}
