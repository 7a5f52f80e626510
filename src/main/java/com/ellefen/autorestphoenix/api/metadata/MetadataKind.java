package com.ellefen.autorestphoenix.api.metadata;

/**
 * The kinds of complex column: a nested object, an array and a map.
 */
public enum MetadataKind
{
    UDT, LIST, MAP
}
