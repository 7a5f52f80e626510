package com.ellefen.autorestphoenix.api.metadata;

/**
 * What a name mapper reads of a table.
 */
public interface TableMeta
{
    String getName();

    /**
     * Another name of the table (its name in the source), or null.
     */
    String getAlias();
}
