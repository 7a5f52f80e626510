package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.Connection2;

import java.net.URI;

/**
 * The first source of a catalog: the one its store keeps from an earlier connection.
 */
public class UriProcessor
{
    private final RestAdapter adapter;

    public UriProcessor(RestAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * True when the kept catalog of this configuration was read back.
     */
    public boolean process(Connection2 connection, URI uri) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }
}
