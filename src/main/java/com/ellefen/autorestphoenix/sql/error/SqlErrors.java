package com.ellefen.autorestphoenix.sql.error;

import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.PhoenixException;

/**
 * Errors raised from the SQL layer.
 */
public class SqlErrors
{
    public static PhoenixException uncheckedError(int code, String message) {
        return ErrorFactory.create(code, message);
    }
}
