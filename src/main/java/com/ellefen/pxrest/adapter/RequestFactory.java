package com.ellefen.pxrest.adapter;

import org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.autorestphoenix.api.core.OperationType;
import com.ellefen.autorestphoenix.api.core.RequestLimits;
import com.ellefen.autorestphoenix.api.core.RestRequest;
import com.ellefen.autorestphoenix.api.zephyr.ZephyrAdapter;

/**
 * Creates requests for an adapter.
 *
 */
public interface RequestFactory {
    /**
     * Create and return a request based on the provided data.
     * @param request The HTTP request to build on
     * @param operation The operation type of this request
     * @param adapter The adapter to be used
     * @param limit The limits to be used
     * @param payload The request body, if any
     * @return {@link RestRequest}
     */
    RestRequest createRequest(HttpRequestBase request, OperationType operation, ZephyrAdapter adapter, RequestLimits limit,
                           String payload);
}
