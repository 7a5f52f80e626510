package com.ellefen.autorestphoenix.api.core;

/**
 * A response of the service: its status, its body and the body's format. An error response is one
 * a status rule let through without raising an error.
 */
public class ServiceResponse
{
    private final int status;
    private final DataBuffer data;
    private final ResponseFormat format;
    private final boolean error;

    public ServiceResponse(int status, DataBuffer data, ResponseFormat format, boolean error) {
        this.status = status;
        this.data = data;
        this.format = format;
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public DataBuffer getData() {
        return data;
    }

    public ResponseFormat getFormat() {
        return format;
    }

    public boolean isError() {
        return error;
    }
}
