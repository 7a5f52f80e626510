package com.ellefen.autorestphoenix.api.auth;

/**
 * HTTP Basic authentication with a user and a password. Either one fixed here is no longer
 * required from the connection.
 */
public class BasicAuthMethod extends AuthMethod
{
    protected final String user;
    protected final String password;
    /**
     * The header carrying the credentials; null means Authorization or the authheader property.
     */
    protected final String headerName;

    public BasicAuthMethod(String name, String user, String password, String headerName, String[] relatedProperties) {
        super(name, credentials(user, password), relatedProperties);
        this.user = user;
        this.password = password;
        this.headerName = headerName;
    }

    static String[] credentials(String user, String password) {
        if (user == null && password == null) {
            return new String[] { "user", "password" };
        }
        if (user == null) {
            return new String[] { "user" };
        }
        return password == null ? new String[] { "password" } : NONE;
    }
}
