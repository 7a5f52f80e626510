package com.ellefen.autorestphoenix.api;

/**
 * The driver's own column object, as a query column carries it for the row reader.
 */
public interface ColumnInfo
{
}
