package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.auth.AuthFlow;

/**
 * Holds the authentication and reauthentication steps a configuration describes.
 */
public interface AuthSupport extends AuthFlow.Holder
{
    void setPrimaryCursor(AuthConfig config);

    @Override
    AuthConfig getPrimaryCursor();

    void setSecondaryCursor(AuthConfig config);

    @Override
    AuthConfig getSecondaryCursor();
}
