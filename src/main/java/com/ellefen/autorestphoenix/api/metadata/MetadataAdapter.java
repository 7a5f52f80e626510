package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.schematool.SchemaItem;
import com.ellefen.autorestphoenix.sql.Catalog;

import java.util.ArrayList;

/**
 * A driver's catalog as the SQL engine uses it.
 */
public interface MetadataAdapter
{
    /**
     * Builds the catalog for the connection (or reads back the one the store keeps) and keeps it
     * when the catalog's mode asks for that.
     */
    void load(Connection2 connection, Catalog catalog);

    /**
     * Adds one item per table.
     */
    void addSchemaItems(Connection2 connection, ArrayList<SchemaItem> schemaItems);
}
