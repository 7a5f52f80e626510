package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.Connection2;

/**
 * Binds a connection to the catalog it reads.
 */
public class ConnectionMetadata
{
    private final Connection2 connection;
    private final BaseDriver adapter;

    public ConnectionMetadata(Connection2 connection, BaseDriver adapter) {
        this.connection = connection;
        this.adapter = adapter;
    }

    public BaseDriver getAdapter() {
        return adapter;
    }

    public Connection2 getConnection() {
        return connection;
    }

    /**
     * True when the owner is an array or map column: its member is the element of every item, the
     * root of the item's value, which has no name of its own.
     */
    public static boolean isRoot(MetadataTable owner) {
        return owner instanceof ComplexColumn && ((ComplexColumn) owner).getKind() != MetadataKind.UDT;
    }
}
