package com.ellefen.autorestphoenix.api;

/**
 * The error the adapter framework throws; built by {@link ErrorFactory}.
 */
public class PhoenixException extends DriverException
{
    private static final long serialVersionUID = 1L;

    public PhoenixException(Throwable cause, String message, String sqlState, int vendorCode) {
        super(cause, message, sqlState, vendorCode);
    }
}
