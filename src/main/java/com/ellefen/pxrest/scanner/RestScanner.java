package com.ellefen.pxrest.scanner;

import com.ellefen.autorestphoenix.api.BaseDriver;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.DataBuffer;
import com.ellefen.autorestphoenix.api.core.HttpMethod;
import com.ellefen.autorestphoenix.api.core.OperationType;
import com.ellefen.autorestphoenix.api.core.ResponseFormat;
import com.ellefen.autorestphoenix.api.core.ServiceResponse;
import com.ellefen.autorestphoenix.api.metadata.SchemaFetcher;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;
import com.ellefen.pxrest.adapter.RestTableNode;
import com.ellefen.pxrest.adapter.SampleSource;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Learns a table's columns from a sample response.
 */
public class RestScanner
{
    /**
     * Sends the sample (or the table's first path when the sample has no URI) and merges every row
     * of the response into one tree of fields.
     *
     * <p>The rows are the array (or object) at the sample's suffix; without a suffix, the
     * response when it is an array, else its first array of objects found nearest the top (whose
     * path becomes the suffix), else the response itself. A response of several JSON values one
     * after another is a chunked one whose values are the rows. A parameter of the sample's query
     * stands for an equality on the field of its name.
     *
     * @param table the table the sample fills, or null
     */
    public ScanResult scan(Connection2 connection, SampleSource sample, RestTableNode table, ScanOptions options)
            throws IOException {
        BaseDriver adapter = connection.getMetadata() == null ? null : connection.getMetadata().getAdapter();
        URI uri = sample.getUri();
        HttpMethod method = sample.getMethod();
        NameValuePair[] headers = sample.getHeaders();
        String body = sample.getBody();
        String suffix = sample.getSuffix();
        try {
            if (uri == null) {
                UriBuilder path = table.getPaths()[0];
                method = path.getMethod();
                suffix = path.getDataPath();
                headers = table.getHeaders();
                body = path.hasBody() ? path.getPayload() : null;
                uri = resolve(connection, adapter, path.getPath());
            }
            else if (!uri.isAbsolute()) {
                uri = resolve(connection, adapter, sample.getPath());
            }
        }
        catch (URISyntaxException e) {
            throw ErrorFactory.wrap(e);
        }

        byte[] data;
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            HttpRequestBase request = method.createRequest(uri.toString(),
                body == null ? null : new StringEntity(body, ContentType.APPLICATION_JSON));
            request.setHeader(CoreUtil.ACCEPT_HEADER);
            request.setHeader(CoreUtil.USER_AGENT_HEADER);
            if (body != null) {
                request.setHeader(CoreUtil.CONTENT_TYPE_HEADER);
            }
            if (headers != null) {
                for (NameValuePair header : headers) {
                    request.setHeader(header.getName(), header.getValue());
                }
            }
            ServiceResponse response = connection.execute(request, OperationType.SELECT, null, ResponseFormat.STREAM_JSON,
                "RestScanner");
            data = response.getFormat() == ResponseFormat.HTML ? new HtmlScanner().scan(response)
                : response.getData() == null ? new byte[0] : response.getData().getBytes();
        }
        else {
            data = SchemaFetcher.readLocal(connection, uri);
            if (data == null) {
                throw new FileNotFoundException(uri.toString());
            }
            if (new String(data, CoreUtil.CHARSET).trim().startsWith("<")) {
                data = new HtmlScanner().scan(new ServiceResponse(200, new DataBuffer(data), ResponseFormat.HTML, false));
            }
        }

        List<JsonNode> documents = new ArrayList<JsonNode>();
        try (JsonParser parser = CoreUtil.MAPPER.getFactory().createParser(data)) {
            while (parser.nextToken() != null) {
                documents.add(CoreUtil.MAPPER.readTree(parser));
            }
        }
        ScannedNode root = new ScannedNode("", options);
        Iterable<JsonNode> rows = Collections.emptyList();
        if (documents.size() > 1) {
            root.chunked = true;
            rows = documents;
            suffix = null;
        }
        else if (!documents.isEmpty()) {
            JsonNode document = documents.get(0);
            if (suffix == null && !document.isArray()) {
                suffix = findRows(document);
            }
            JsonNode found = suffix == null ? document : CoreUtil.getPath(document, suffix);
            if (found != null) {
                rows = found.isArray() ? found : Collections.singletonList(found);
            }
        }
        for (JsonNode row : rows) {
            root.add(row);
        }
        root.finish();

        if (sample.getUri() != null && sample.getUri().getRawQuery() != null) {
            for (NameValuePair parameter : URLEncodedUtils.parse(sample.getUri(), CoreUtil.CHARSET)) {
                root.addParameter(parameter.getName(), parameter.getValue() == null ? "" : parameter.getValue());
            }
        }
        return new ScanResult(root, headers, suffix);
    }

    /**
     * The address of a path of the service: "/a?x=1&amp;y" is path "/a" with x=1 and y="".
     */
    private static URI resolve(Connection2 connection, BaseDriver adapter, String path) throws URISyntaxException {
        int ix = path.indexOf('?');
        List<NameValuePair> params = null;
        if (ix > -1) {
            params = new ArrayList<NameValuePair>();
            for (String arg : path.substring(ix + 1).split("&")) {
                int eq = arg.indexOf('=');
                params.add(eq < 0 ? new BasicNameValuePair(arg, "") : new BasicNameValuePair(arg.substring(0, eq),
                    arg.substring(eq + 1)));
            }
            path = path.substring(0, ix);
        }
        return connection.buildUri(path, params, adapter).build();
    }

    /**
     * The slash path of the first array of objects nearest the top of the document, or null when
     * it has none.
     */
    private static String findRows(JsonNode document) {
        Deque<Map.Entry<String, JsonNode>> level = new ArrayDeque<Map.Entry<String, JsonNode>>();
        level.add(new AbstractMap.SimpleEntry<String, JsonNode>(null, document));
        while (!level.isEmpty()) {
            Map.Entry<String, JsonNode> current = level.removeFirst();
            for (Iterator<Map.Entry<String, JsonNode>> it = current.getValue().fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> member = it.next();
                String path = current.getKey() == null ? member.getKey() : current.getKey() + '/' + member.getKey();
                JsonNode value = member.getValue();
                if (value.isArray() && value.size() > 0 && value.get(0).isObject()) {
                    return path;
                }
                if (value.isObject()) {
                    level.addLast(new AbstractMap.SimpleEntry<String, JsonNode>(path, value));
                }
            }
        }
        return null;
    }
}
