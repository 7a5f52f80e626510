package com.ellefen.pxrest.scanner;

import com.ellefen.autorestphoenix.api.core.ServiceResponse;

/**
 * Turns an HTML response into JSON: each table becomes an array of row objects keyed by its
 * header cells.
 */
public class HtmlScanner
{
    public byte[] scan(ServiceResponse response) {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }
}
