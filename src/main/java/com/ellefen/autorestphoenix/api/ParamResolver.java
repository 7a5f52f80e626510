package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;

import java.util.Map;

/**
 * Chooses a table's entry points for a query and fills their parameters from the query's
 * condition. One resolver serves every connection of a driver.
 */
public abstract class ParamResolver
{
    /**
     * The requests to send: never null nor empty.
     *
     * @param paramMapOut receives the typed values pushed for retained columns
     * @param candidates the table's entry points, in order of precedence
     * @param reset true to forget the values seen by earlier resolutions
     */
    public UriBuilder[] resolveUris(Connection2 connection, Query query, Map<Attribute, Object> paramMapOut,
                                    UriBuilder[] candidates, boolean reset) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    /**
     * The entry points filled with the query's values, or null when none can be filled.
     */
    protected abstract UriBuilder[] resolveCandidates(Connection2 connection, Query query,
                                                      Map<Attribute, Object> paramMapOut, UriBuilder[] candidates,
                                                      Map<String, String> schemaParams);

    /**
     * True when the value was already seen during the current resolution.
     */
    protected boolean isDuplicate(String value) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }
}
