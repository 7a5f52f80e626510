package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.core.TraceLog;

import java.net.URI;
import java.util.logging.Level;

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
        boolean kept = adapter.readCatalog(uri);
        TraceLog log = connection.loadLog;
        if (log.isEnabled()) {
            log.clear();
            log.put("uri", uri);
            log.put("kept", kept);
            log.log(Level.FINE, "UriProcessor.process");
        }
        return kept;
    }
}
