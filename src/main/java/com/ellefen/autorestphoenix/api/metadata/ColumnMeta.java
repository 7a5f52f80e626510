package com.ellefen.autorestphoenix.api.metadata;

/**
 * What a name mapper reads of a column.
 */
public interface ColumnMeta
{
    String getName();

    /**
     * The column's label, or null.
     */
    String getAlias();
}
