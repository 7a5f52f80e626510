package com.ellefen.autorestphoenix.api.io;

/**
 * The rows of a query, one at a time, with the rows of its child queries nested in each row.
 */
public interface ResultCursor
{
    /**
     * Moves to the next row; false when there is none.
     */
    boolean next();

    /**
     * The value of the query's column in the current row: a String, Integer, Long, BigDecimal,
     * Double, Boolean, java.sql.Date, Time or Timestamp, byte[], or JSON text; null for none.
     */
    Object getValue(int column);

    /**
     * The cursor of the child query, over the rows nested in the current row.
     */
    ResultCursor getChild(int index);

    void close();
}
