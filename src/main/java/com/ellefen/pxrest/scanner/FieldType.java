package com.ellefen.pxrest.scanner;

import com.ellefen.autorestphoenix.api.type.DataType;

/**
 * The type a field definition gives: data type, length, scale, whether the field is a key, and
 * the parent's key field it holds.
 */
public class FieldType
{
    /**
     * An untyped or null value.
     */
    public static final FieldType DEFAULT = new FieldType(DataType.VarChar, 0, 0, false, null);

    /**
     * An object with member definitions.
     */
    public static final FieldType COMPLEX = new FieldType(DataType.UDT, 0, 0, false, null);

    /**
     * A value kept as JSON text.
     */
    public static final FieldType JSON = new FieldType(DataType.JSON, 0, 0, false, null);

    public final DataType type;
    public final int length;
    public final int scale;
    public final boolean key;
    public final String keyFieldName;

    public FieldType(DataType type, int length, int scale, boolean key, String keyFieldName) {
        this.type = type;
        this.length = length;
        this.scale = scale;
        this.key = key;
        this.keyFieldName = keyFieldName;
    }
}
