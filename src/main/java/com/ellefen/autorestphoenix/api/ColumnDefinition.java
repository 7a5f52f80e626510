package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.type.DataType;

/**
 * What a request chain and a parameter resolver read of the column behind a query column.
 */
public interface ColumnDefinition
{
    /**
     * True for a member of the table's key.
     */
    boolean isPrimaryKey();

    /**
     * True for the position column of a normalized array.
     */
    boolean isSequence();

    /**
     * True for a column holding the key of the parent row.
     */
    boolean isForeignKey();

    /**
     * True when a value pushed into the request for this column is reported back with the rows,
     * because the response may not hold it.
     */
    boolean isRetained();

    DataType getDataType();
}
