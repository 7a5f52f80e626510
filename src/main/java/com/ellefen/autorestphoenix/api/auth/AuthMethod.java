package com.ellefen.autorestphoenix.api.auth;

/**
 * One choice of the authenticationMethod property: its name, the properties it requires and the
 * properties that concern it. A fixed value given to a subclass's constructor stands in for the
 * property of that name; null means the connection's property is used.
 */
public abstract class AuthMethod
{
    protected static final String[] NONE = new String[0];

    private final String name;
    private final String[] requiredProperties;
    private final String[] relatedProperties;

    protected AuthMethod(String name, String[] requiredProperties, String[] relatedProperties) {
        this.name = name;
        this.requiredProperties = requiredProperties == null ? NONE : requiredProperties;
        this.relatedProperties = relatedProperties == null ? NONE : relatedProperties;
    }

    public String getName() {
        return name;
    }

    /**
     * The properties a connection using this method must give.
     */
    public String[] getRequiredProperties() {
        return requiredProperties.clone();
    }

    /**
     * The properties that configure this method (those a form shows with it).
     */
    public String[] getRelatedProperties() {
        return relatedProperties.clone();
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
