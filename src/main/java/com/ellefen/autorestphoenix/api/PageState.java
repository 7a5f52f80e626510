package com.ellefen.autorestphoenix.api;

/**
 * A page to fetch: its 0-based number, its size and the 0-based offset of its first row.
 */
public interface PageState
{
    int getPageNumber();

    int getPageSize();

    int getOffset();
}
