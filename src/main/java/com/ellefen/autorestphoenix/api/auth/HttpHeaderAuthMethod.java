package com.ellefen.autorestphoenix.api.auth;

/**
 * Sends the security token in an HTTP header.
 */
public class HttpHeaderAuthMethod extends AuthMethod
{
    /**
     * The header's name; null takes it from the authheader property or the configuration.
     */
    protected final String headerName;

    public HttpHeaderAuthMethod(String name, String headerName, String[] relatedProperties) {
        super(name, NONE, relatedProperties);
        this.headerName = headerName;
    }
}
