package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.auth.AuthFlow;

/**
 * Holds the authentication and reauthentication steps a configuration describes.
 */
public interface AuthSupport extends AuthFlow.Holder
{
    void setAuthentication(AuthConfig config);

    @Override
    AuthConfig getAuthentication();

    void setReauthentication(AuthConfig config);

    @Override
    AuthConfig getReauthentication();
}
