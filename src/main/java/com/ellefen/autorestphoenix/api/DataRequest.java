package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.DataBuffer;
import com.ellefen.autorestphoenix.api.core.PageRequest;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;

/**
 * The request for one page of a chain, handed to the connection's request handler, which puts
 * the response body into it; a null result means there is no more data.
 */
public class DataRequest extends PageRequest
{
    private final RequestChain chain;
    private final int requestCount;
    private DataBuffer result;

    /**
     * @param requestCount the number of pages of this chain request fetched before this one
     */
    public DataRequest(RequestChain chain, PageState page, int requestCount) {
        super(page.getPageNumber(), page.getPageSize(), page.getOffset());
        this.chain = chain;
        this.requestCount = requestCount;
    }

    public RequestChain getChain() {
        return chain;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setResult(DataBuffer result) {
        this.result = result;
    }

    public DataBuffer getResult() {
        return result;
    }

    /**
     * Rows given directly, kept as their JSON array; a null list means no data.
     */
    @SuppressWarnings("rawtypes")
    public void setRows(ArrayList rows) {
        try {
            result = rows == null ? null : new DataBuffer(CoreUtil.MAPPER.writeValueAsBytes(rows));
        } catch (JsonProcessingException e) {
            throw ErrorFactory.wrap(e);
        }
    }
}
