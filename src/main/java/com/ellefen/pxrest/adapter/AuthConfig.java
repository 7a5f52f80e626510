package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.auth.AuthFlow;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.HttpMethod;
import com.ellefen.autorestphoenix.api.core.ResponseFormat;
import com.ellefen.autorestphoenix.api.core.ServiceResponse;
import com.ellefen.autorestphoenix.api.core.StringUtils;
import com.ellefen.pxrest.PxRestErrorCodes;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An "#authentication" (or "#reauthentication") step of a configuration: the request that yields
 * a token ("#path", "#post", "#headers", with {name} values from CustomAuthParams), where the
 * token is in its response ("#token"), and how it goes on each request ("#location", "#name",
 * "#prefix"), with the scopes it asks for.
 */
public class AuthConfig implements AuthFlow
{
    /**
     * Where a parameter goes on a request.
     */
    public enum ParameterLocation
    {
        HEADER, QUERY
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    private final JsonNode definition;
    private String[] scopes;
    private String token;

    public AuthConfig(JsonNode definition) {
        this.definition = definition;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    /**
     * Sends the step's request ("METHOD path", GET unless it has a "#post" body) and keeps the
     * token found at "#token" (a slash path, "access_token" when not given) in its JSON answer.
     */
    @Override
    public void authenticate(Connection2 connection) {
        Map<String, String> values = values(connection);
        String spec = fill(JsonNodes.getText(definition, "#path"), values).trim();
        JsonNode post = JsonNodes.getNode(definition, "#post");
        String body = post == null || post.isNull() ? null : fill(post.isTextual() ? post.asText() : post.toString(), values);

        HttpMethod method = body == null ? HttpMethod.GET : HttpMethod.POST;
        int space = spec.indexOf(' ');
        if (space > 0) {
            for (HttpMethod m : HttpMethod.values()) {
                if (m.name().equalsIgnoreCase(spec.substring(0, space))) {
                    method = m;
                    spec = spec.substring(space + 1).trim();
                    break;
                }
            }
        }
        String trimmed = body == null ? "" : body.trim();
        ContentType type = trimmed.startsWith("{") || trimmed.startsWith("[") ? ContentType.APPLICATION_JSON
            : ContentType.APPLICATION_FORM_URLENCODED;
        HttpRequestBase request = method.createRequest(connection.buildUri(spec, null, null).toString(),
            body == null ? null : new StringEntity(body, type.withCharset(CoreUtil.CHARSET)));
        request.setHeader(CoreUtil.ACCEPT_HEADER);
        JsonNode headers = JsonNodes.getNode(definition, "#headers");
        if (headers != null && headers.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> i = headers.fields(); i.hasNext(); ) {
                Map.Entry<String, JsonNode> header = i.next();
                request.setHeader(header.getKey(), fill(header.getValue().asText(), values));
            }
        }

        ServiceResponse response = connection.execute(request, null, null, ResponseFormat.STREAM_JSON, "AuthConfig");
        String path = JsonNodes.getText(definition, "#token");
        try {
            JsonNode found = CoreUtil.getPath(CoreUtil.MAPPER.readTree(response.getData().getBytes()),
                path == null ? "access_token" : path);
            if (found == null || found.isNull() || found.isContainerNode()) {
                throw ErrorFactory.create(PxRestErrorCodes.ERROR_9810, "Custom", path == null ? "access_token" : path);
            }
            token = found.asText();
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /**
     * Puts the token on the request where "#location" says (header unless "query"), under
     * "#name" (Authorization), after "#prefix" ("Bearer " for the Authorization header).
     */
    @Override
    public void apply(HttpRequestBase request) {
        if (token == null) {
            return;
        }
        String location = JsonNodes.getText(definition, "#location");
        String name = JsonNodes.getText(definition, "#name");
        if (name == null) {
            name = "Authorization";
        }
        String prefix = JsonNodes.getText(definition, "#prefix");
        if (prefix == null) {
            prefix = name.equalsIgnoreCase("Authorization") ? "Bearer " : "";
        }
        ParameterLocation where = "query".equalsIgnoreCase(location) ? ParameterLocation.QUERY : ParameterLocation.HEADER;
        new RestParameter(where, name, prefix + token).applyTo(request);
    }

    /**
     * The values of the {name} placeholders: user, password, the scopes (space separated), and
     * the CustomAuthParams pairs ("name=value&amp;...").
     */
    private Map<String, String> values(Connection2 connection) {
        Map<String, String> values = new HashMap<String, String>();
        putValue(values, "user", connection.getSettings().getString("user"));
        putValue(values, "password", connection.getSettings().getString("password"));
        putValue(values, "scope", scopes == null ? null : String.join(" ", scopes));
        String params = connection.getSettings().getString("CustomAuthParams");
        if (params != null) {
            for (String pair : StringUtils.tokenize(params, 0, '&', -1, true)) {
                int eq = pair.indexOf('=');
                putValue(values, eq < 0 ? pair : pair.substring(0, eq).trim(), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return values;
    }

    private static void putValue(Map<String, String> values, String name, String value) {
        if (value != null) {
            values.put(name.toLowerCase(), value);
        }
    }

    /**
     * The text with each {name} that has a value (any case) replaced by it.
     */
    private static String fill(String text, Map<String, String> values) {
        if (text == null) {
            return "";
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = values.get(m.group(1).trim().toLowerCase());
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
