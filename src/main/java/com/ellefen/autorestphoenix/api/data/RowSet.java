package com.ellefen.autorestphoenix.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of one row, in the order the response gives them.
 */
public class RowSet
{
    private final List<DataValue> values = new ArrayList<DataValue>();

    public void put(int index, DataValue value) {
        while (values.size() <= index) {
            values.add(null);
        }
        values.set(index, value);
    }

    public int size() {
        return values.size();
    }

    public DataValue get(int index) {
        return values.get(index);
    }
}
