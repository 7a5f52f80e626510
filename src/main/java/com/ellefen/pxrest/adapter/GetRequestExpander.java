package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.UrlBuilder;
import com.ellefen.autorestphoenix.api.query.Predicate;

import java.util.List;

/**
 * Builds the GET requests for a condition: values of columns with filter names become query
 * parameters (one request per value of an IN list on a column without an "#in" name), and header
 * columns become headers.
 */
public class GetRequestExpander implements RequestExpander
{
    private final RestConnection context;

    public GetRequestExpander(RestConnection context) {
        this.context = context;
    }

    @Override
    public List<UrlBuilder> expand(UrlBuilder request, PagedRequestChain pageDefaults, Predicate predicate) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }
}
