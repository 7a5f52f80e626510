package com.ellefen.autorestphoenix.api.metadata;

/**
 * How a complex column is shown: as one column of JSON text, as a child table, or as a fixed
 * number of columns of the parent table.
 */
public enum CollectionMode
{
    JSONIFY, NORMALIZE, FLATTEN
}
