package com.ellefen.autorestphoenix.api.schematool;

import com.ellefen.autorestphoenix.api.BaseGroup;
import com.ellefen.autorestphoenix.api.TableNode;

/**
 * One table of the catalog with the group (SQL schema) it belongs to.
 */
public class SchemaItem
{
    private final BaseGroup group;
    private final TableNode table;

    public SchemaItem(BaseGroup group, TableNode table) {
        this.group = group;
        this.table = table;
    }

    public String getSchemaName() {
        return group.getSchemaName();
    }

    public TableNode getTable() {
        return table;
    }
}
