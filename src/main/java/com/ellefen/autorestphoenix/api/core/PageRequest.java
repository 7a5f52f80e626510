package com.ellefen.autorestphoenix.api.core;

import com.ellefen.autorestphoenix.api.HandlerRequest;
import com.ellefen.autorestphoenix.api.PageState;

/**
 * A request for one page: its 0-based number, its size and the 0-based offset of its first row.
 */
public class PageRequest extends HandlerRequest implements PageState
{
    private final int pageNumber;
    private final int pageSize;
    private final int offset;

    public PageRequest(int pageNumber, int pageSize, int offset) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.offset = offset;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public int getOffset() {
        return offset;
    }
}
