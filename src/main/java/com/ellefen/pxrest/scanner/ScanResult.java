package com.ellefen.pxrest.scanner;

import org.apache.http.NameValuePair;

/**
 * What a scan learned: the tree of the rows' fields, the headers the table's requests carry, and
 * where the rows are in the response.
 */
public class ScanResult
{
    private final ScannedNode node;
    private final NameValuePair[] headers;
    private final String suffix;

    public ScanResult(ScannedNode node, NameValuePair[] headers, String suffix) {
        this.node = node;
        this.headers = headers;
        this.suffix = suffix;
    }

    public ScannedNode getNode() {
        return node;
    }

    /**
     * The headers the table's requests carry, or null.
     */
    public NameValuePair[] getHeaders() {
        return headers;
    }

    /**
     * The path of the rows in the response, or null when they are the response itself.
     */
    public String getSuffix() {
        return suffix;
    }
}
