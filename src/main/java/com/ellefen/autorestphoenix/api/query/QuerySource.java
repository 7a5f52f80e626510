package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.metadata.MetadataTable;

/**
 * What a query reads: a table, or a complex column of a table for a child query.
 */
public class QuerySource
{
    private final MetadataTable node;

    public QuerySource(MetadataTable node) {
        this.node = node;
    }

    public MetadataTable getNode() {
        return node;
    }
}
