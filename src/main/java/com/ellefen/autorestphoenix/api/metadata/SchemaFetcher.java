package com.ellefen.autorestphoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ResponseHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Reads the document a configuration URI names, and loads the metadata of the profile a document
 * names.
 */
public class SchemaFetcher
{
    /**
     * The JSON document at the URI (a file, a class-path resource or an HTTP address), or null
     * when there is none.
     */
    public JsonNode fetch(Connection2 connection, String uri) throws IOException {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }

    /**
     * When the document's "#schema" names one of the profiles, lets that profile fill it.
     */
    public void load(Connection2 connection, BaseDriver adapter, String baseUri, JsonNode schema,
                     Map<String, Class<? extends ResponseHandler>> profiles) throws IOException {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }
}
