package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Chooses a table's entry points for a query and fills their parameters from the query's
 * condition. One resolver serves every connection of a driver, so the values it has seen are kept
 * per thread.
 */
public abstract class ParamResolver
{
    private final ThreadLocal<Set<String>> seen = ThreadLocal.withInitial(HashSet::new);

    /**
     * The requests to send: never null nor empty. A placeholder no column fills takes the
     * catalog's option of that name.
     *
     * @param paramMapOut receives the typed values pushed for retained columns
     * @param candidates the table's entry points, in order of precedence
     * @param reset true to forget the values seen by earlier resolutions
     * @throws PhoenixException 9813 when no entry point can be filled
     */
    public UriBuilder[] resolveUris(Connection2 connection, Query query, Map<Attribute, Object> paramMapOut,
                                    UriBuilder[] candidates, boolean reset) {
        if (reset) {
            seen.get().clear();
        }
        Map<String, String> schemaParams = new HashMap<String, String>();
        BaseDriver adapter = connection.getMetadata() == null ? null : connection.getMetadata().getAdapter();
        if (adapter != null) {
            for (UriBuilder candidate : candidates) {
                for (String name : candidate.getParameterNames()) {
                    Object option = adapter.getOption(name);
                    if (option != null) {
                        schemaParams.put(name, option.toString());
                    }
                }
            }
        }
        UriBuilder[] result = resolveCandidates(connection, query, paramMapOut, candidates, schemaParams);
        if (result == null || result.length == 0) {
            throw ErrorFactory.create(9813, candidates[candidates.length - 1]);
        }
        return result;
    }

    /**
     * The entry points filled with the query's values, or null when none can be filled.
     */
    protected abstract UriBuilder[] resolveCandidates(Connection2 connection, Query query,
                                                      Map<Attribute, Object> paramMapOut, UriBuilder[] candidates,
                                                      Map<String, String> schemaParams);

    /**
     * True when the value was already seen since the last reset; the value counts as seen from
     * now on.
     */
    protected boolean isDuplicate(String value) {
        return !seen.get().add(value);
    }
}
