package com.ellefen.autorestphoenix.api.auth;

/**
 * HTTP Digest authentication with a user and a password, answering the server's challenge.
 * Either one fixed here is no longer required from the connection.
 */
public class DigestAuthMethod extends AuthMethod
{
    protected final String user;
    protected final String password;

    public DigestAuthMethod(String name, String user, String password) {
        super(name, BasicAuthMethod.credentials(user, password), new String[] { "user", "password" });
        this.user = user;
        this.password = password;
    }
}
