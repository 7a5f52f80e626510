package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.core.HttpMethod;
import org.apache.http.NameValuePair;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A sample request: the table it fills and the URI it reads. Either may be null (a table named
 * without a URI, or a URI whose table name comes from elsewhere). A sample from a configuration
 * also has its method, the suffix naming where its rows are, its headers and its body.
 */
public class SampleSource {
    private final String tableName;
    private final URI uri;
    private final HttpMethod method;
    private final String suffix;
    private NameValuePair[] headers;
    private String body;

    /**
     * @throws URISyntaxException when the URI text cannot be parsed
     */
    public SampleSource(String tableName, String uri) throws URISyntaxException {
        this.tableName = tableName;
        this.uri = uri == null ? null : new URI(uri.trim());
        this.method = HttpMethod.GET;
        this.suffix = null;
    }

    /**
     * @param path the path (and query) the sample reads, relative to the service
     * @param suffix where the rows are in the response, or null
     * @throws URISyntaxException when the path cannot be parsed
     */
    public SampleSource(String tableName, String path, HttpMethod method, String suffix) throws URISyntaxException {
        this.tableName = tableName;
        this.uri = new URI(path.trim());
        this.method = method;
        this.suffix = suffix;
    }

    public URI getUri() {
        return uri;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The last segment of the URI's path, without an extension ("/api/items.json" gives "items").
     */
    public String getDefaultName() {
        String path = uri == null ? null : uri.getPath();
        if (path == null) {
            return null;
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name.isEmpty() ? null : name;
    }

    public HttpMethod getMethod() {
        return method;
    }

    /**
     * The URI's path with its query, as sent; the whole URI when it is absolute, so that the
     * table built from it keeps its service's address.
     */
    public String getPath() {
        if (uri == null) {
            return null;
        }
        if (uri.isAbsolute()) {
            return uri.toString();
        }
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getRawQuery() == null ? path : path + '?' + uri.getRawQuery();
    }

    public String getSuffix() {
        return suffix;
    }

    public NameValuePair[] getHeaders() {
        return headers;
    }

    public void setHeaders(NameValuePair[] headers) {
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
