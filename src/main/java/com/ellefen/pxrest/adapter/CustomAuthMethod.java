package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.auth.AuthMethod;

/**
 * Authentication described by the configuration, whose values come from the CustomAuthParams
 * property.
 */
public class CustomAuthMethod extends AuthMethod {

    public CustomAuthMethod(String name, String[] requiredProperties, String[] relatedProperties) {
        super(name, requiredProperties, relatedProperties);
    }
}
