package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.ColumnDefinition;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.convert.ValueConverter;

/**
 * The key of a column in queries and requests: query columns, filters, pushed parameter values
 * and request attributes all name a column by its Attribute.
 */
public class Attribute
{
    private final MetadataColumn column;

    public Attribute(MetadataColumn column) {
        this.column = column;
    }

    /**
     * The column's name; path placeholders are renamed to it.
     */
    public String getName() {
        return column.getName();
    }

    public ColumnDefinition getDefinition() {
        return column;
    }

    /**
     * The driver's own column object.
     */
    public Object getExtension() {
        return column;
    }

    /**
     * The SQL type code of the column.
     */
    public int getTypeCode() {
        return column.getTypeInfo() == null ? 0 : column.getTypeInfo().getSqlType();
    }

    /**
     * The names from the table down to the column, through nested objects.
     */
    public MetadataPath getPath() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * The value as the text a request carries.
     */
    public String format(Connection2 connection, ValueConverter converter, Object value) {
        return converter.toText(value, column.getDataType());
    }
}
