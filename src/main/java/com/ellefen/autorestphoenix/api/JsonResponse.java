package com.ellefen.autorestphoenix.api;

import com.ellefen.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.autorest.externals.org.apache.http.StatusLine;

/**
 *
 * A response status line together with its JSON content.
 *
 */
public interface JsonResponse extends StatusLine {


    /**
     * The parsed body of the response, alongside the status line fields.
     */
    JsonNode getJson();
}
