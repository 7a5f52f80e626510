package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.pxrest.scanner.ScanOptions;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;

/**
 * Builds the provider's tables from an OpenAPI (or Swagger) document: one table per GET path whose
 * response holds an array of objects.
 */
public class OpenApiLoader
{
    private final RestAdapter provider;

    public OpenApiLoader(RestAdapter provider) {
        this.provider = provider;
    }

    /**
     * True (and the provider's groups replaced) when the document is an OpenAPI document.
     */
    public boolean load(Connection2 connection, ScanOptions options, URI uri, JsonNode document) {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }
}
