package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads the authentication steps of a configuration.
 */
public class AuthConfigFactory
{
    /**
     * The step an "#authentication" object describes, with its "#scope" (a string or an array).
     */
    public AuthConfig create(JsonNode node) {
        throw new UnsupportedOperationException("ADAPTER-PART-B");
    }
}
