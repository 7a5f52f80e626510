package com.ellefen.pxrest.scanner;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.pxrest.adapter.RestTableNode;
import com.ellefen.pxrest.adapter.SampleSource;

import java.io.IOException;

/**
 * Learns a table's columns from a sample response.
 */
public class RestScanner
{
    /**
     * Sends the sample (or the table's first path when the sample has no URI) and merges every row
     * of the response into one tree of fields.
     *
     * @param table the table the sample fills, or null
     */
    public ScanResult scan(Connection2 connection, SampleSource sample, RestTableNode table, ScanOptions options)
            throws IOException {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }
}
