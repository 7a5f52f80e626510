package com.ellefen.autorestphoenix.api.core;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.JsonRowReader;
import com.ellefen.autorestphoenix.api.PageState;
import com.ellefen.autorestphoenix.api.RequestChain;
import com.ellefen.autorestphoenix.api.query.Query;

/**
 * The page position of a row reader: which page of which request of the chain comes next.
 */
public class PagingHelper
{
    protected final Connection2 context;
    protected final JsonRowReader reader;
    protected final Query query;
    protected final RequestChain chain;

    public PagingHelper(Connection2 context, JsonRowReader reader, Query query, RequestChain chain) {
        this.context = context;
        this.reader = reader;
        this.query = query;
        this.chain = chain;
    }

    /**
     * The request for the page the state describes.
     */
    public PageRequest nextPageRequest(PageState state) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Starts page {@code page} of the chain's current request, with {@code rows} rows still wanted.
     */
    public void advance(int page, int rows) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    public void adjustPageSize(int delta) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * Moves to the page holding the row.
     */
    public void seek(int row) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * The row the position is at.
     */
    public int current() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }
}
