package com.ellefen.pxrest.scanner;

import com.ellefen.pxrest.adapter.RestConnection;

/**
 * The settings a scan of sample responses uses, from the connection's managed properties.
 */
public class ScanOptions
{
    /**
     * The SchemaFormat: 0 NormalizeAll, 1 Flatten, 2 Mixed.
     */
    public int listMode;

    /**
     * The factors of DefaultBinarySize and DefaultVarcharSize ("1.5x" gives 1.5).
     */
    public double binaryFactor;
    public double charFactor;

    public int minBlobLength;
    public int minBinaryLength;
    public int minClobLength;
    public int minCharLength;

    /**
     * The number of columns a flattened array may get; 0 when arrays are not flattened.
     */
    public int defaultArrayWidth;

    public ScanOptions(RestConnection connection) {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }
}
