package com.ellefen.autorestphoenix.api.auth;

/**
 * Sends the security token as a URL query parameter.
 */
public class UrlParameterAuthMethod extends AuthMethod
{
    /**
     * The parameter's name; null takes it from the authparam property or the configuration.
     */
    protected final String parameterName;

    public UrlParameterAuthMethod(String name, String parameterName, String[] requiredProperties, String[] relatedProperties) {
        super(name, requiredProperties, relatedProperties);
        this.parameterName = parameterName;
    }
}
