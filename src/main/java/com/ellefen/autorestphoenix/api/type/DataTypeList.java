/*
 * A fixed, indexed snapshot of a registry's types in registration order.
 */
package com.ellefen.autorestphoenix.api.type;

import java.util.ArrayList;
import java.util.List;

/**
 * The types of a registry, in registration order.
 */
public final class DataTypeList
{
    private final List<ColumnType> types;

    public DataTypeList(List<? extends ColumnType> types) {
        // The list is copied, so types registered later do not appear in this snapshot.
        this.types = new ArrayList<ColumnType>(types);
    }

    public int size() {
        return types.size();
    }

    public ColumnType get(int index) {
        return types.get(index);
    }
}
