package com.ellefen.autorestphoenix.api.core;

/**
 * The form of a response body.
 */
public enum ResponseFormat
{
    /** JSON, read as a stream. */
    STREAM_JSON,
    /** An HTML page. */
    HTML
}
