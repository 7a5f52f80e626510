package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.ColumnDefinition;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.core.StringUtils;
import com.ellefen.autorestphoenix.convert.ValueConverter;

import java.util.LinkedList;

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
     * The source names from the table (or from the array or map holding the column) down to the
     * column, through nested objects; empty for the element of an array of values.
     */
    public MetadataPath getPath() {
        LinkedList<String> names = new LinkedList<String>();
        if (!StringUtils.isBlank(column.value)) {
            names.add(column.value);
        }
        MetadataTable owner = column.table;
        while (owner instanceof ComplexColumn && ((ComplexColumn) owner).getKind() == MetadataKind.UDT) {
            ComplexColumn object = (ComplexColumn) owner;
            if (!StringUtils.isBlank(object.value)) {
                names.addFirst(object.value);
            }
            owner = object.owner;
        }
        return new MetadataPath(names.toArray(new String[names.size()]));
    }

    /**
     * The value as the text a request carries.
     */
    public String format(Connection2 connection, ValueConverter converter, Object value) {
        return converter.toText(value, column.getDataType());
    }
}
