package com.ellefen.pxrest.adapter;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A sample request: the table it fills and the URI it reads. Either may be null (a table named
 * without a URI, or a URI whose table name comes from elsewhere).
 */
public class SampleSource {
    private final String tableName;
    private final URI uri;

    /**
     * @throws URISyntaxException when the URI text cannot be parsed
     */
    public SampleSource(String tableName, String uri) throws URISyntaxException {
        this.tableName = tableName;
        this.uri = uri == null ? null : new URI(uri.trim());
    }

    public URI getUri() {
        return uri;
    }

    public String getTableName() {
        return tableName;
    }
}
