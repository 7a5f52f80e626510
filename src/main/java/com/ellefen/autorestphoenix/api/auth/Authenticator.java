/*
 * Puts a connection's credentials on outgoing HTTP requests and holds what some methods obtain:
 * OAuth2 tokens, a Digest challenge, a Custom step. The constructor maps the AuthMethod subclass
 * to a Type, and every later call switches on it. needsRefresh tells whether refresh must run
 * before a request, apply adds credentials to each request, and challenge reads a 401 and says
 * whether to resend. While refreshing is set, apply, needsRefresh and challenge do nothing, so the
 * token request goes out bare. Values come from fixed fields of the method first, then connection
 * settings or catalog options.
 */
package com.ellefen.autorestphoenix.api.auth;

import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ErrorCodes;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.ResponseFormat;
import com.ellefen.autorestphoenix.api.core.ServiceResponse;
import com.ellefen.autorestphoenix.api.core.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Applies a connection's authentication method to its requests, and keeps what the method
 * obtains (tokens, digest nonces).
 */
public class Authenticator
{
    /**
     * The authentication methods, by what they put on a request.
     */
    public enum Type
    {
        /**
         * Custom covers any AuthMethod subclass typeOf doesn't list; a null method is None.
         */
        None, Parameter, Header, Basic, Digest, OAuth2, Custom
    }

    protected final AuthMethod method;

    private final Connection2 connection;
    private final Type type;
    /**
     * True while a token is being obtained: the requests that obtain it carry no credentials.
     */
    private boolean refreshing;
    /**
     * Set by the last Digest challenge; until a 401 brings one, Digest requests carry no
     * credentials.
     */
    private DigestScheme digest;
    private String accessToken;
    private String refreshToken;
    /**
     * One-time authorization code, cleared by the token request that sends it.
     */
    private String code;
    /**
     * Epoch milliseconds when the access token lapses; 0 means no lifetime was given.
     */
    private long expiresAt;
    /**
     * The Custom step that last authenticated; apply lets it put its token on requests.
     */
    private AuthFlow flow;

    public Authenticator(Connection2 connection, AuthMethod method) {
        this.connection = connection;
        this.method = method;
        this.type = typeOf(method);
        // Only OAuth2 seeds state at construction, from the method's fixed values or the
        // accesstoken, refreshtoken and oauthcode properties; blank values become null.
        if (type == Type.OAuth2) {
            OAuth2AuthMethod oauth = (OAuth2AuthMethod) method;
            accessToken = value(oauth.accessToken, "accesstoken");
            refreshToken = value(oauth.refreshToken, "refreshtoken");
            code = value(oauth.code, "oauthcode");
        }
    }

    private static Type typeOf(AuthMethod method) {
        if (method instanceof UrlParameterAuthMethod) {
            return Type.Parameter;
        }
        if (method instanceof HttpHeaderAuthMethod) {
            return Type.Header;
        }
        if (method instanceof BasicAuthMethod) {
            return Type.Basic;
        }
        if (method instanceof DigestAuthMethod) {
            return Type.Digest;
        }
        if (method instanceof OAuth2AuthMethod) {
            return Type.OAuth2;
        }
        // Checks run in order and the first match wins; any other subclass counts as Custom.
        return method == null || method instanceof NoneAuthMethod ? Type.None : Type.Custom;
    }

    public Type getType() {
        return type;
    }

    /**
     * True when a token must be obtained or renewed before the next request.
     */
    public boolean needsRefresh() {
        // A check made while a token is being fetched never starts another refresh.
        if (refreshing) {
            return false;
        }
        switch (type) {
        case OAuth2:
            // Example: expiresAt 5000 and now 5000 counts as expired; expiresAt 0 with a token
            // never expires by time. Without a token URI nothing can renew it, so no refresh is
            // asked.
            boolean expired = accessToken == null || (expiresAt != 0 && System.currentTimeMillis() >= expiresAt);
            return expired && tokenUri() != null;
        case Custom:
            // Once refresh has set flow this stays false; later renewals come only through
            // challenge.
            return flow == null && connection instanceof AuthFlow.Holder
                && ((AuthFlow.Holder) connection).getAuthentication() != null;
        default:
            return false;
        }
    }

    /**
     * Obtains a token: OAuth2 from the token URI, Custom through the configuration's
     * authentication step.
     */
    public void refresh(Connection2 connection) {
        // Cleared in finally, so a failing token request doesn't leave apply and challenge
        // disabled.
        refreshing = true;
        try {
            if (type == Type.OAuth2) {
                requestToken(connection);
            } else if (type == Type.Custom && connection instanceof AuthFlow.Holder) {
                AuthFlow primary = ((AuthFlow.Holder) connection).getAuthentication();
                if (primary != null) {
                    primary.authenticate(connection);
                    // flow is set only after authenticate returns, so a failing step leaves
                    // needsRefresh true.
                    flow = primary;
                }
            }
        } finally {
            refreshing = false;
        }
    }

    /**
     * Puts the credentials on the request.
     */
    public void apply(HttpRequestBase request, Connection2 connection) {
        if (refreshing) {
            return;
        }
        switch (type) {
        case Parameter:
            String parameter = name(((UrlParameterAuthMethod) method).parameterName, "authparam");
            String token = value(null, "securitytoken");
            // Both the parameter name and the token must resolve, else the URI is left as is;
            // setParameter replaces an existing parameter of that name.
            if (parameter != null && token != null) {
                try {
                    request.setURI(new URIBuilder(request.getURI()).setParameter(parameter, token).build());
                } catch (URISyntaxException e) {
                    throw ErrorFactory.wrap(e);
                }
            }
            break;
        case Header:
            String header = name(((HttpHeaderAuthMethod) method).headerName, "authheader");
            // A blank or missing token sets no header.
            if (header != null && value(null, "securitytoken") != null) {
                request.setHeader(header, value(null, "securitytoken"));
            }
            break;
        case Basic:
            BasicAuthMethod basic = (BasicAuthMethod) method;
            // Missing user or password become empty, so Basic always sends a header; user "a" with
            // no password encodes "a:".
            String credentials = text(value(basic.user, "user")) + ':' + text(value(basic.password, "password"));
            String name = name(basic.headerName, "authheader");
            request.setHeader(name == null ? "Authorization" : name,
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(CoreUtil.CHARSET)));
            break;
        case Digest:
            // The first Digest request goes out bare; only a 401 supplies the challenge to answer.
            if (digest != null) {
                request.setHeader(digestHeader(request));
            }
            break;
        case OAuth2:
            if (accessToken != null) {
                request.setHeader("Authorization", "Bearer " + accessToken);
            }
            break;
        case Custom:
            if (flow != null) {
                flow.apply(request);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Reads a 401 answer; true when the request is worth sending again: a Digest challenge to
     * answer, an OAuth2 token to renew, or a Custom step to run (the reauthentication when the
     * configuration has one).
     */
    public boolean challenge(HttpResponse response, Connection2 connection) {
        // A 401 on the token request itself is not retried.
        if (refreshing) {
            return false;
        }
        switch (type) {
        case Digest:
            for (Header header : response.getHeaders("WWW-Authenticate")) {
                // The scheme name matches case-insensitively; only the first Digest header is
                // tried, and a malformed one returns false without looking further.
                if (header.getValue().regionMatches(true, 0, "Digest", 0, 6)) {
                    try {
                        DigestScheme scheme = new DigestScheme();
                        scheme.processChallenge(header);
                        digest = scheme;
                        return true;
                    } catch (MalformedChallengeException e) {
                        return false;
                    }
                }
            }
            return false;
        case OAuth2:
            // With a token URI the token is always fetched again and the request resent; a failing
            // fetch throws out of challenge.
            if (tokenUri() == null) {
                return false;
            }
            refresh(connection);
            return true;
        case Custom:
            if (!(connection instanceof AuthFlow.Holder)) {
                return false;
            }
            AuthFlow.Holder holder = (AuthFlow.Holder) connection;
            // Prefers the reauthentication step and falls back to the first authentication.
            AuthFlow step = holder.getReauthentication() != null ? holder.getReauthentication() : holder.getAuthentication();
            if (step == null) {
                return false;
            }
            // Sets the flag here instead of calling refresh, which would run only the first
            // authentication step.
            refreshing = true;
            try {
                step.authenticate(connection);
                flow = step;
            } finally {
                refreshing = false;
            }
            return true;
        default:
            return false;
        }
    }

    /**
     * The Digest answer for the request, with the nonce count of the challenge raised.
     */
    private Header digestHeader(HttpRequestBase request) {
        DigestAuthMethod digestMethod = (DigestAuthMethod) method;
        URI uri = request.getURI();
        String target = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        try {
            // The password goes in as resolved and may be null; the user becomes empty when
            // missing.
            return digest.authenticate(
                new UsernamePasswordCredentials(text(value(digestMethod.user, "user")), value(digestMethod.password, "password")),
                new BasicHttpRequest(request.getMethod(), target), new BasicHttpContext());
        } catch (AuthenticationException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /**
     * Asks the token URI for an access token: with the refresh token when there is one, else with
     * the authorization code, else with the client credentials.
     */
    private void requestToken(Connection2 connection) {
        OAuth2AuthMethod oauth = (OAuth2AuthMethod) method;
        String uri = tokenUri();
        if (uri == null) {
            throw ErrorFactory.missingProperty("tokenuri");
        }
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // The refresh token is used only when the method allows refreshing; otherwise a stored
        // code wins, then client credentials.
        if (refreshToken != null && oauth.refreshable) {
            form.add(new BasicNameValuePair("grant_type", "refresh_token"));
            form.add(new BasicNameValuePair("refresh_token", refreshToken));
        } else if (code != null) {
            form.add(new BasicNameValuePair("grant_type", "authorization_code"));
            form.add(new BasicNameValuePair("code", code));
            addField(form, "redirect_uri", option(oauth.redirectUri, "redirecturi"));
            // Cleared before sending, so the code is never sent twice, even if this exchange
            // fails; later requests use a refresh token or client credentials.
            code = null;
        } else {
            form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        }
        addField(form, "scope", scope(oauth));

        String clientId = value(oauth.clientId, "clientid");
        String clientSecret = value(oauth.clientSecret, "clientsecret");
        HttpPost post = new HttpPost(connection.buildUri(uri, null, null).toString());
        // Client id and secret go in a Basic header only when clientcredentialsmode is Basic in
        // any case and a client id exists; otherwise they become form fields, each left out when
        // null.
        if (clientId != null && "Basic".equalsIgnoreCase(value(null, "clientcredentialsmode"))) {
            String credentials = clientId + ':' + text(clientSecret);
            post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(CoreUtil.CHARSET)));
        } else {
            addField(form, "client_id", clientId);
            addField(form, "client_secret", clientSecret);
        }
        post.setHeader(CoreUtil.ACCEPT_HEADER);
        post.setEntity(new UrlEncodedFormEntity(form, CoreUtil.CHARSET));

        ServiceResponse response = connection.execute(post, null, null, ResponseFormat.STREAM_JSON, "OAuth2.token");
        try {
            JsonNode json = CoreUtil.MAPPER.readTree(response.getData().getBytes());
            String token = CoreUtil.getText(json, "access_token");
            // An answer without access_token throws 9950 with the HTTP status and token URI.
            if (token == null) {
                throw ErrorFactory.create(ErrorCodes.ERROR_9950, response.getStatus(), "no access_token", uri);
            }
            accessToken = token;
            // An answer without a refresh_token keeps the one already held.
            if (CoreUtil.getText(json, "refresh_token") != null) {
                refreshToken = CoreUtil.getText(json, "refresh_token");
            }
            Long seconds = CoreUtil.getLong(json, "expires_in");
            // expires_in is seconds: 3600 sets expiry to now plus 3,600,000 ms; without it
            // expiresAt is 0 and the token never lapses by time.
            expiresAt = seconds == null ? 0 : System.currentTimeMillis() + seconds * 1000;
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static void addField(List<NameValuePair> form, String name, String value) {
        if (value != null) {
            form.add(new BasicNameValuePair(name, value));
        }
    }

    /**
     * Casts to OAuth2AuthMethod, so it is reached only from OAuth2 branches.
     */
    private String tokenUri() {
        return option(((OAuth2AuthMethod) method).tokenUri, "tokenuri");
    }

    /**
     * The scopes the settings name, else those of the configuration (space separated).
     */
    private String scope(OAuth2AuthMethod oauth) {
        Object scope = value(oauth.scope, "scope");
        if (scope == null) {
            scope = adapterOption("scope");
        }
        // Settings give a string, while a catalog option may be a string array joined with spaces:
        // {read, write} gives "read write".
        return scope instanceof String[] ? String.join(" ", (String[]) scope) : (String) scope;
    }

    /**
     * The fixed value, else the connection property; null when blank.
     */
    private String value(String fixed, String property) {
        // A blank fixed value counts as missing without reading the property: fixed "  " gives
        // null.
        String value = fixed != null ? fixed : connection.getSettings().getString(property);
        return StringUtils.isBlank(value) ? null : value;
    }

    /**
     * The fixed value, else the connection property, else the configuration's option.
     */
    private String option(String fixed, String property) {
        String value = value(fixed, property);
        // The catalog option is read only when neither fixed value nor property is set, and is
        // used only if it is a String.
        Object option = value == null ? adapterOption(property) : null;
        return option instanceof String ? (String) option : value;
    }

    /**
     * The fixed name, else the configuration's option (which the connection property overrides
     * when the catalog loads), else the connection property.
     */
    private String name(String fixed, String property) {
        // Unlike option, the catalog option here wins over the connection property.
        if (fixed != null) {
            return fixed;
        }
        Object option = adapterOption(property);
        return option instanceof String ? (String) option : value(null, property);
    }

    private Object adapterOption(String name) {
        // No metadata or adapter means no options, so every lookup returns null.
        BaseDriver adapter = connection.getMetadata() == null ? null : connection.getMetadata().getAdapter();
        return adapter == null ? null : adapter.getOption(name);
    }
}
