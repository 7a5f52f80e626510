package com.ellefen.pxrest.scanner;

import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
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

    /**
     * MaxBinarySize and MaxVarcharSize: the least length of a LongVarBinary or LongVarChar
     * column; a text wider than MaxVarcharSize is scanned as LongVarChar.
     */
    public int minBlobLength;
    public int minClobLength;

    /**
     * MinBinarySize and MinVarcharSize: the least length of a binary or character column.
     */
    public int minBinaryLength;
    public int minCharLength;

    /**
     * The number of columns a flattened array may get; 0 when arrays are not flattened.
     */
    public int defaultArrayWidth;

    /**
     * True when times and timestamps with a zone offset get the zone types (UseTZTypes).
     */
    public boolean zoneTypes;

    public ScanOptions(RestConnection connection) {
        PropertyInfo properties = connection.getProperties();
        listMode = properties.getIntValue("schemaformat");
        // ColumnSizeDefaults has made the sizes "<number>x".
        binaryFactor = factor(properties.getString("defaultbinarysize"));
        charFactor = factor(properties.getString("defaultvarcharsize"));
        minBinaryLength = properties.getIntValue("minbinarysize");
        minCharLength = properties.getIntValue("minvarcharsize");
        minBlobLength = properties.getIntValue("maxbinarysize");
        minClobLength = properties.getIntValue("maxvarcharsize");
        String threshold = properties.getString("threshold");
        double width = threshold == null ? 0 : Double.parseDouble(threshold.trim());
        defaultArrayWidth = width > 0 ? (int) width : 0;
        zoneTypes = properties.getBoolean("usetztypes");
    }

    private static double factor(String size) {
        return Double.parseDouble(CoreUtil.keepChars(size, "0123456789."));
    }
}
