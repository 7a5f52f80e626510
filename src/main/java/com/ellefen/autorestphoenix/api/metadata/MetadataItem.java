package com.ellefen.autorestphoenix.api.metadata;

/**
 * The column settings a copy of a column may change.
 */
public enum MetadataItem
{
    NAME, TYPE, NULLABLE, DEFAULT
}
