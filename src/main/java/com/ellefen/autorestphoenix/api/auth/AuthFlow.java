package com.ellefen.autorestphoenix.api.auth;

import com.ellefen.autorestphoenix.api.Connection2;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * An authentication step a configuration describes: a request that yields a token, and how the
 * token goes on each request.
 */
public interface AuthFlow
{
    /**
     * What holds a connection's configured steps: the authentication and the reauthentication.
     */
    interface Holder
    {
        AuthFlow getAuthentication();

        AuthFlow getReauthentication();
    }

    /**
     * Runs the step, keeping the token it yields.
     */
    void authenticate(Connection2 connection);

    /**
     * Puts the token on the request.
     */
    void apply(HttpRequestBase request);
}
