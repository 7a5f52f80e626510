package com.ellefen.autorestphoenix.api.metadata;

/**
 * Root of every catalog object: the catalog itself, its groups, tables and columns.
 */
public abstract class MetadataBase
{
    /**
     * The kind of a complex column; null for every other object.
     */
    public MetadataKind kind;
}
