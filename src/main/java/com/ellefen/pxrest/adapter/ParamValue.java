package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.type.ColumnType;
import com.ellefen.autorestphoenix.api.type.DataType;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

/**
 * A parameter of a POST body: one value (mode 1, or -1 while it holds the column's default) or a
 * list of values (mode 0). A single value is kept as JSON text: strings quoted, numbers and
 * true/false bare; list values are kept as they are.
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
        this.mode = -1;
        this.column = column;
        this.value = toJson(value);
    }

    /**
     * True when the parameter has no value to send.
     */
    boolean isIgnored() {
        return mode == 0 ? values == null || values.isEmpty() : value == null;
    }

    ColumnType getColumn() {
        return column;
    }

    /**
     * Sets the value of a single parameter, or adds one to a list.
     */
    void addValue(String text) {
        if (mode == 0) {
            values.add(text);
        } else {
            mode = 1;
            value = toJson(text);
        }
    }

    private String toJson(String text) {
        if (text == null || column == null || column.isNumeric()) {
            return text;
        }
        DataType type = column.getCategory();
        if (column.isNull() || type == DataType.Boolean || type == DataType.Bit) {
            if ("true".equals(text) || "false".equals(text)) {
                return text;
            }
        }
        try {
            return CoreUtil.MAPPER.writeValueAsString(text);
        }
        catch (JsonProcessingException e) {
            throw ErrorFactory.wrap(e);
        }
    }
}
