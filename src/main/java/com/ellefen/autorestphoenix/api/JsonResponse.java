package com.ellefen.autorestphoenix.api;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.StatusLine;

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
