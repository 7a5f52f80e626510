package com.ellefen.autorestphoenix.api.core;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.DataRequest;
import com.ellefen.autorestphoenix.api.JsonRowReader;
import com.ellefen.autorestphoenix.api.PageState;
import com.ellefen.autorestphoenix.api.RequestChain;
import com.ellefen.autorestphoenix.api.query.Query;

/**
 * The page position of a row reader: which page of which request of the chain comes next. The
 * reader's page state gives the pages and rows it read of the chain's current request; the
 * position adds the page the request starts at, the page size it asks for and the rows still
 * wanted.
 */
public class PagingHelper
{
    protected final Connection2 context;
    protected final JsonRowReader reader;
    protected final Query query;
    protected final RequestChain chain;

    /**
     * The page number the current request starts at, and the page of the request (counted from
     * 0) the position is at.
     */
    private int firstPage;
    private int page;

    /**
     * The page size asked for; taken from the reader's first page state.
     */
    private int pageSize = -1;

    /**
     * The pages of the current request asked for so far.
     */
    private int count;

    private int rowsLeft = Integer.MAX_VALUE;

    public PagingHelper(Connection2 context, JsonRowReader reader, Query query, RequestChain chain) {
        this.context = context;
        this.reader = reader;
        this.query = query;
        this.chain = chain;
    }

    /**
     * The request for the page the state describes, or null when no row of it is wanted.
     */
    public PageRequest nextPageRequest(PageState state) {
        if (pageSize < 0) {
            pageSize = state.getPageSize();
        }
        if (state.getOffset() >= rowsLeft) {
            return null;
        }
        page = state.getPageNumber();
        DataRequest request = new DataRequest(chain, new PageRequest(firstPage + page, pageSize, state.getOffset()),
            count++);
        page++;
        return request;
    }

    /**
     * Starts page {@code page} of the chain's current request, with {@code rows} rows still wanted.
     */
    public void advance(int page, int rows) {
        this.firstPage = page;
        this.page = 0;
        this.count = 0;
        this.rowsLeft = rows;
    }

    /**
     * Changes the page size asked for by the difference.
     */
    public void adjustPageSize(int delta) {
        pageSize = Math.max(0, pageSize) + delta;
    }

    /**
     * Moves to the page holding the row (the position stays when the page size is unknown).
     */
    public void seek(int row) {
        if (pageSize > 0) {
            page = row / pageSize;
        }
    }

    /**
     * The page of the current request the position is at: the one the next request asks for.
     */
    public int current() {
        return page;
    }
}
