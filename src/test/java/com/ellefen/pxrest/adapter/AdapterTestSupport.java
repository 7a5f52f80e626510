package com.ellefen.pxrest.adapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A loopback REST service answering the bodies a test gives, and the rows of what the driver
 * answers.
 */
final class AdapterTestSupport implements AutoCloseable
{
    /**
     * One request the service received.
     */
    static final class Exchange
    {
        final String method;
        final String uri;
        final Map<String, List<String>> headers;
        final String body;

        Exchange(String method, String uri, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final Map<String, Object[]> routes = new ConcurrentHashMap<String, Object[]>();
    final List<Exchange> exchanges = Collections.synchronizedList(new ArrayList<Exchange>());

    AdapterTestSupport() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * The service's address, e.g. "http://127.0.0.1:4711".
     */
    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Answers requests for the path with its query ("/items?page=1") with the status and body.
     */
    AdapterTestSupport route(String pathAndQuery, int status, String body) {
        routes.put(pathAndQuery, new Object[] { status, body });
        return this;
    }

    /**
     * Answers requests under the path with the handler instead (for services that check
     * credentials).
     */
    AdapterTestSupport handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    /**
     * The paths with query of the requests received, in order.
     */
    List<String> uris() {
        List<String> uris = new ArrayList<String>();
        for (Exchange exchange : exchanges) {
            uris.add(exchange.uri);
        }
        return uris;
    }

    private void answer(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        byte[] in = ex.getRequestBody().readAllBytes();
        exchanges.add(new Exchange(ex.getRequestMethod(), uri, ex.getRequestHeaders(), new String(in, StandardCharsets.UTF_8)));
        Object[] route = routes.get(uri);
        int status = route == null ? 404 : (Integer) route[0];
        byte[] out = (route == null ? "{\"error\":\"not found\"}" : (String) route[1]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The rows of the result, each as its columns' values (all, or the named ones) joined by "|".
     */
    static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringJoiner row = new StringJoiner("|");
            for (int i = 0; i < (columns.length == 0 ? rs.getMetaData().getColumnCount() : columns.length); i++) {
                row.add(columns.length == 0 ? rs.getString(i + 1) : rs.getString(columns[i]));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
