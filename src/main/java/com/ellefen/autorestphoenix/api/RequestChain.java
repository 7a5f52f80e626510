package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.core.HttpMethod;
import com.ellefen.autorestphoenix.api.core.PaginationBase;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The requests one query needs: prepared from the table's entry points and the query's
 * condition, then paged through. It also keeps where the query's columns are in a row, and the
 * next-page token the last response gave.
 */
public abstract class RequestChain
{
    protected final Query query;
    protected final Connection2 connection;

    /**
     * The prepared requests, one per value combination of the pushed condition.
     */
    protected final List<UrlBuilder> requests = new ArrayList<UrlBuilder>();
    protected int currentRequest;

    protected Map<Attribute, Object> parameters;
    protected ParamResolver resolver;

    protected boolean usesBody;
    protected HttpMethod method;

    /**
     * Where the rows are in a response, or null for the response itself.
     */
    protected String dataPath;

    protected int mappedCount;
    protected int keyPosition = -1;
    protected int keyColumn = -1;
    protected int sequencePosition = -1;
    protected int sequenceColumn = -1;
    protected int foreignKeyPosition = -1;
    protected int foreignKeyColumn = -1;
    protected final int[] columnPositions;
    protected final Attribute[] mappedColumns;

    /**
     * The next page's token (or link) the last response gave; null when it gave none.
     */
    protected String pageToken;

    protected RequestChain(Query query, Connection2 connection) {
        this.query = query;
        this.connection = connection;
        this.columnPositions = new int[query.getColumnCount()];
        this.mappedColumns = new Attribute[query.getColumnCount()];
    }

    public Query getQuery() {
        return query;
    }

    public TableNode getTable() {
        return (TableNode) query.getMetadata().getRoot();
    }

    /**
     * Builds the requests for the connection.
     */
    protected abstract void prepare(Connection2 connection) throws PhoenixException;

    /**
     * The values pushed into the requests, by column.
     */
    public Map<Attribute, Object> getParameters() {
        return parameters;
    }

    /**
     * The table with its paging settings (the value; null when the table has none).
     */
    public Map.Entry<TableNode, PaginationBase> getConfig() {
        TableNode table = getTable();
        return new AbstractMap.SimpleImmutableEntry<TableNode, PaginationBase>(table,
            table == null ? null : table.getPagingFormat());
    }

    /**
     * Where the rows are in a response, or null for the response itself.
     */
    public String getPath() {
        return dataPath;
    }

    /**
     * True when the current request reads one entity by its key: its address is one of the
     * table's identity paths filled. Such a request is never paged.
     */
    public boolean isIdentity() {
        TableNode table = getTable();
        UriBuilder[] paths = table == null ? null : table.getPaths();
        if (paths == null || requests.isEmpty()) {
            return false;
        }
        String address = requests.get(Math.min(currentRequest, requests.size() - 1)).getUri();
        for (UriBuilder path : paths) {
            if (path.isIdentityPath() && path.matches(address)) {
                return true;
            }
        }
        return false;
    }

    public String getNextPageToken() {
        return pageToken;
    }

    /**
     * Keeps the next page's token (or link) the response gave, null when it gave none. A plain
     * token (not a link) is kept only when a next-page parameter can carry it.
     */
    public void setNextPageToken(String token) {
        PaginationBase paging = getConfig().getValue();
        this.pageToken = isLink(token) || paging != null && paging.getTokenParameter() != null ? token : null;
    }

    /**
     * True when the next-page value is a link (an absolute URL or a path from '/'), not a token.
     */
    protected static boolean isLink(String token) {
        return token != null && (token.startsWith("/") || token.contains("://"));
    }
}
