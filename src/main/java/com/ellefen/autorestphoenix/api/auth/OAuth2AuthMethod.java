package com.ellefen.autorestphoenix.api.auth;

/**
 * OAuth2: a bearer access token, obtained from the token URI with the client credentials, an
 * authorization code or a refresh token. Each fixed value given here stands in for the property
 * of that name (null: the connection's property); the authorization and log-off URIs are not kept.
 */
public class OAuth2AuthMethod extends AuthMethod
{
    protected final String tokenUri;
    /**
     * Whether an expired access token is renewed with the refresh token.
     */
    protected final boolean refreshable;
    protected final String clientId;
    protected final String clientSecret;
    protected final String scope;
    protected final String accessToken;
    protected final String refreshToken;
    protected final String code;
    protected final String redirectUri;

    public OAuth2AuthMethod(String name, String authUri, String tokenUri, boolean refreshable, boolean requiresUser,
                            String clientId, String clientSecret, String scope, String accessToken, String refreshToken,
                            String code, String redirectUri, String logoffUri, String[] relatedProperties) {
        super(name, requiresUser ? new String[] { "user" } : NONE, relatedProperties);
        this.tokenUri = tokenUri;
        this.refreshable = refreshable;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.code = code;
        this.redirectUri = redirectUri;
    }
}
