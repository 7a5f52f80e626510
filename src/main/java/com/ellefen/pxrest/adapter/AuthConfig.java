package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.auth.AuthFlow;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.client.methods.HttpRequestBase;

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

    private final JsonNode definition;
    private String[] scopes;

    public AuthConfig(JsonNode definition) {
        this.definition = definition;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    @Override
    public void authenticate(Connection2 connection) {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }

    @Override
    public void apply(HttpRequestBase request) {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }
}
