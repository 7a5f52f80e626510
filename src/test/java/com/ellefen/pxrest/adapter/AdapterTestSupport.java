package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.TableNode;
import com.ellefen.autorestphoenix.api.io.ResultCursor;
import com.ellefen.autorestphoenix.api.io.StreamSource;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.metadata.MetadataAdapter;
import com.ellefen.autorestphoenix.api.metadata.MetadataColumn;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.autorestphoenix.api.schematool.SchemaItem;
import com.ellefen.autorestphoenix.sql.Catalog;
import com.ellefen.autorestphoenix.sql.lib.FileStore;
import com.ellefen.jdbc.autorest.adapter.AutoRESTDriverProperties;
import com.ellefen.jdbc.autorest.adapter.AutoRESTFactory;
import com.ellefen.jdbc.autorest.adapter.AutoRESTProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A loopback REST service answering the bodies a test gives, and the adapter opened on it the way
 * the SQL engine opens it: descriptor, connection, catalog, cursor.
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
     * A connection and its loaded catalog.
     */
    static final class Opened
    {
        final Connection2 connection;
        final MetadataAdapter catalog;

        Opened(Connection2 connection, MetadataAdapter catalog) {
            this.connection = connection;
            this.catalog = catalog;
        }

        TableNode table(String name) {
            ArrayList<SchemaItem> items = new ArrayList<SchemaItem>();
            catalog.addSchemaItems(connection, items);
            for (SchemaItem item : items) {
                if (item.getTable().getName().equalsIgnoreCase(name)) {
                    return item.getTable();
                }
            }
            throw new IllegalArgumentException("no table " + name);
        }

        /**
         * Every row of the table's columns holding one value, under the condition.
         */
        List<List<Object>> rows(String table, Predicate predicate) {
            Query query = query(table(table), predicate);
            List<List<Object>> rows = new ArrayList<List<Object>>();
            ResultCursor cursor = connection.openCursor(query, 0, true);
            try {
                while (cursor.next()) {
                    List<Object> row = new ArrayList<Object>();
                    for (int i = 0; i < query.getColumnCount(); i++) {
                        row.add(cursor.getValue(i));
                    }
                    rows.add(row);
                }
            } finally {
                cursor.close();
            }
            return rows;
        }

        static Query query(TableNode table, Predicate predicate) {
            List<Attribute> columns = new ArrayList<Attribute>();
            for (MetadataColumn column : table.getColumns()) {
                if (column.isColumn()) {
                    columns.add(column.getParameter());
                }
            }
            return new Query(table, columns, predicate);
        }
    }

    /**
     * Opens the adapter with connection properties and managed properties ("name=value;..."),
     * keeping files in the directory as createmap says.
     */
    static Opened open(String settingsText, String propertiesText, File directory) {
        DriverRegistry.register("AutoREST", new AutoRESTFactory(), AutoRESTDriverProperties.INSTANCE,
            AutoRESTProperties.INSTANCE, null, null);
        DriverDescriptor descriptor = DriverRegistry.getDescriptor("autorest");
        PropertyInfo settings = DriverRegistry.getPropertyCategory("autorest").getUrlParser()
            .parse(descriptor, settingsText, null);
        PropertyInfo properties = DriverRegistry.getPropertyGroup("autorest").getPropertyParser()
            .parse(descriptor, propertiesText, null);
        DriverRegistry registry = new DriverRegistry("AutoREST", "TEST", null);
        Connection2 connection = descriptor.createConnection(new StreamSource(directory, false), settings, properties,
            registry);
        MetadataAdapter catalog = descriptor.createMetadataAdapter(registry, properties);
        int mode = settings.getIntValue("createmap");
        catalog.load(connection, new Catalog("TEST", new FileStore(mode == 2 ? null : directory), mode));
        return new Opened(connection, catalog);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
