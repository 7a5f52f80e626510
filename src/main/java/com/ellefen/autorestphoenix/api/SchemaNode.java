package com.ellefen.autorestphoenix.api;

/**
 * The owner of tables: a group of the catalog.
 */
public interface SchemaNode
{
    DriverDescriptor getDriver();

    BaseDriver getAdapter();

    /**
     * The group's name, which is the SQL schema of its tables.
     */
    String getSchemaName();
}
