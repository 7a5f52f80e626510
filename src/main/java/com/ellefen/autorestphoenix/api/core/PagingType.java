package com.ellefen.autorestphoenix.api.core;

/**
 * How a table's rows are paged: not at all, by page number, by row offset, or by a next-page
 * token the response gives.
 */
public enum PagingType
{
    NONE, PAGE, OFFSET, TOKEN
}
