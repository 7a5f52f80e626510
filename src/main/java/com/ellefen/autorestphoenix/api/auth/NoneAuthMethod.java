package com.ellefen.autorestphoenix.api.auth;

/**
 * No authentication: "None" requires and uses no property.
 */
public class NoneAuthMethod extends AuthMethod
{
    public NoneAuthMethod() {
        super("None", NONE, NONE);
    }
}
