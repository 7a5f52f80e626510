package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.TableNode;
import com.ellefen.autorestphoenix.api.core.StringUtils;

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
     * True when the owner is a table, not a complex column.
     */
    public static boolean isRoot(MetadataTable owner) {
        return owner instanceof TableNode;
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }
}
