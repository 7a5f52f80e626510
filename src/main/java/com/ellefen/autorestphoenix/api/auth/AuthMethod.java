package com.ellefen.autorestphoenix.api.auth;

/**
 * One choice of the authenticationMethod property: its name and the properties it requires (the
 * related properties the constructor also takes are not kept). A fixed value given to a
 * subclass's constructor stands in for the property of that name; null means the connection's
 * property is used.
 */
public abstract class AuthMethod
{
    protected static final String[] NONE = new String[0];

    private final String name;
    private final String[] requiredProperties;

    protected AuthMethod(String name, String[] requiredProperties, String[] relatedProperties) {
        this.name = name;
        this.requiredProperties = requiredProperties == null ? NONE : requiredProperties;
    }

    public String getName() {
        return name;
    }

    public boolean requiresUser() {
        return requires("user");
    }

    public boolean requiresPassword() {
        return requires("password");
    }

    private boolean requires(String property) {
        for (String required : requiredProperties) {
            if (required.equalsIgnoreCase(property)) {
                return true;
            }
        }
        return false;
    }
}
