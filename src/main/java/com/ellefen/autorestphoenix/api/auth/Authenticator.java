package com.ellefen.autorestphoenix.api.auth;

import com.ellefen.autorestphoenix.api.Connection2;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Applies a connection's authentication method to its requests, and keeps what the method
 * obtains (tokens, digest nonces).
 */
public class Authenticator
{
    /**
     * The authentication methods, by what they put on a request.
     */
    public enum Type
    {
        None, Parameter, Header, Basic, Digest, OAuth2, Custom
    }

    protected final AuthMethod method;

    public Authenticator(AuthMethod method) {
        this.method = method;
    }

    public Type getType() {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    /**
     * True when a token must be obtained or renewed before the next request.
     */
    public boolean needsRefresh() {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    public void refresh(Connection2 connection) {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    /**
     * Puts the credentials on the request.
     */
    public void apply(HttpRequestBase request, Connection2 connection) {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    /**
     * Reads a 401 answer; true when the request is worth sending again.
     */
    public boolean challenge(HttpResponse response, Connection2 connection) {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }
}
