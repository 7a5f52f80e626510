package com.ellefen.autorestphoenix.api.core;

import com.ellefen.autorestphoenix.api.zephyr.ZephyrAdapter;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One exchange a connection sends: the HTTP request, its operation, the adapter whose status rules
 * apply, its limits and its body text.
 */
public class RestRequest
{
    private final HttpRequestBase request;
    private final OperationType operation;
    private final ZephyrAdapter adapter;
    private final RequestLimits limits;
    private final String payload;

    public RestRequest(HttpRequestBase request, OperationType operation, ZephyrAdapter adapter, RequestLimits limits,
                       String payload) {
        this.request = request;
        this.operation = operation;
        this.adapter = adapter;
        this.limits = limits;
        this.payload = payload;
    }
}
