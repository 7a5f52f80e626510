package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.type.ColumnType;

import java.util.List;

/**
 * A parameter of a POST body: one value (mode 1, or -1 while it holds the column's default) or a
 * list of values (mode 0), as JSON text.
 */
class ParamValue
{
    int mode;
    String value;
    List<String> values;
    private final ColumnType column;

    ParamValue(List<String> values, ColumnType column) {
        this.mode = 0;
        this.values = values;
        this.column = column;
    }

    ParamValue(String value, ColumnType column) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * True when the parameter has no value to send.
     */
    boolean isIgnored() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    ColumnType getColumn() {
        return column;
    }

    /**
     * Sets the value of a single parameter, or adds one to a list.
     */
    void addValue(String text) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }
}
