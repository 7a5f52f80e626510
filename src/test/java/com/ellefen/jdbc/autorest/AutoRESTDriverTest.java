/*
 * Exercises the driver as a JDBC caller does. Each test writes a .rest JSON configuration pointing
 * at a loopback HttpServer into a temp directory, or points Config at a catalog or OpenAPI
 * document, then connects through DriverManager and runs SQL. The single "/" context answers each
 * request from bodies, keyed by the full URI with its query, and logs every URI in requests. Tests
 * can therefore check rows and metadata and also the exact requests behind paging, path
 * parameters, query terms and authentication.
 */
package com.ellefen.jdbc.autorest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver as a JDBC caller uses it: DriverManager, the driver's URL with a .rest configuration
 * of a loopback service, and SQL.
 */
class AutoRESTDriverTest {

    /**
     * A fresh temporary directory for each test, holding the .rest file that connect writes.
     */
    @TempDir
    Path dir;

    private HttpServer server;
    /**
     * Replies keyed by the exact request URI, path plus query; the map is concurrent because
     * handler threads read it.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Request URIs in arrival order; tests compare whole lists, so order and duplicates matter,
     * and the list is synchronized for the handler threads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so one handler serves all tables.
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            requests.add(uri);
            // A URI without a registered body gets an empty array, which reads as no rows; this
            // ends paging after the last registered page.
            String body = bodies.getOrDefault(uri, "[]");
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * A connection to the service described by the .rest text ("HOST" stands for its address).
     */
    private Connection connect(String rest, String more) throws Exception {
        Path config = dir.resolve("service.rest");
        // "HOST" is replaced with the stub's URL before writing, so one .rest text works for any
        // port.
        Files.writeString(config, rest.replace("HOST", "http://127.0.0.1:" + server.getAddress().getPort()));
        Class.forName("com.ellefen.jdbc.autorest.AutoRESTDriver");
        // more is appended directly to the URL, so it must begin with ";" when it is not empty.
        return DriverManager.getConnection("jdbc:datadirect:autorest:Config=" + config.toUri() + more);
    }

    /**
     * Reads the 1-based column of every remaining row, leaving the result set at its end.
     */
    private static List<String> column(ResultSet rs, int index) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(index));
        }
        return values;
    }

    /**
     * Pages of at most two rows are requested through ?page= starting at 1; id is the key, and the
     * tags[] array yields a child table ITEMS_TAGS.
     */
    private static final String ITEMS = "{\"#hostname\":\"HOST\",\"items\":{\"#path\":\"/items\",\"#pageNumberParameter\":\"page\","
            + "\"#maximumPageSize\":2,\"#firstPageNumber\":1,\"id\":\"Integer, #key\",\"name\":\"VarChar(20)\",\"tags[]\":\"varchar(10)\"}}";

    @Test
    void selectWithWhereAndOrderByReadsEveryPage() throws Exception {
        // Pages 1 and 2 are full, so page 3 is also requested and gets "[]", which ends the table.
        bodies.put("/items?page=1", "[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]");
        bodies.put("/items?page=2", "[{\"id\":3,\"name\":\"c\"},{\"id\":4,\"name\":\"d\"}]");
        try (Connection c = connect(ITEMS, ""); Statement st = c.createStatement()) {
            // Ids 2 to 4 pass the filter and sort as 4, 3, 2, giving d, c, b.
            ResultSet rs = st.executeQuery("SELECT name FROM items WHERE id > 1 ORDER BY id DESC");
            assertEquals(List.of("d", "c", "b"), column(rs, 1));
        }
    }

    @Test
    void whereOnParameterColumnFillsThePath() throws Exception {
        String rest = "{\"#hostname\":\"HOST\",\"orders\":{\"#path\":\"/users/{uid}/orders\",\"uid\":\"Integer\",\"id\":\"Integer, #key\",\"total\":\"Double\"}}";
        // {uid} in the path must be filled from the WHERE clause, and the uid column takes the
        // value used for the request.
        bodies.put("/users/7/orders", "[{\"id\":1,\"total\":2.5},{\"id\":2,\"total\":4}]");
        try (Connection c = connect(rest, ""); PreparedStatement ps = c.prepareStatement("SELECT uid, SUM(total) FROM orders WHERE uid = ? GROUP BY uid")) {
            ps.setInt(1, 7);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            // SUM over the served totals is 2.5 + 4 = 6.5.
            assertEquals(6.5, rs.getDouble(2));
            assertTrue(requests.contains("/users/7/orders"));
            requests.clear();
            c.createStatement().executeQuery("SELECT total FROM orders WHERE uid = 7 OR uid = 8").close();
            // An OR on the path column becomes one request for each value, in the order written.
            assertEquals(List.of("/users/7/orders", "/users/8/orders"), requests);
        }
    }

    @Test
    void inListOnParameterColumnGivesEachRowItsRequestsValue() throws Exception {
        String rest = "{\"#hostname\":\"HOST\",\"orders\":{\"#path\":\"/users/{uid}/orders\",\"uid\":\"Integer\",\"id\":\"Integer, #key\"}}";
        bodies.put("/users/7/orders", "[{\"id\":1},{\"id\":2}]");
        bodies.put("/users/8/orders", "[{\"id\":3}]");
        try (Connection c = connect(rest, ""); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT uid || ':' || id FROM orders WHERE uid IN (7, 8) ORDER BY id");
            // Each row takes uid from the request that returned it: ids 1 and 2 come from
            // /users/7, and id 3 comes from /users/8.
            assertEquals(List.of("7:1", "7:2", "8:3"), column(rs, 1));
        }
    }

    @Test
    void everyAndTermGoesIntoTheRequest() throws Exception {
        // id and uid fill the path, while state and color carry #eq and so become query
        // parameters.
        String rest = "{\"#hostname\":\"HOST\",\"orders\":{\"#path\":\"/users/{uid}/orders/{id}\",\"uid\":\"Integer\",\"id\":\"Integer, #key\","
                + "\"state\":{\"#type\":\"VarChar(9)\",\"#eq\":\"state\"},\"color\":{\"#type\":\"VarChar(9)\",\"#eq\":\"color\"}}}";
        try (Connection c = connect(rest, ""); Statement st = c.createStatement()) {
            st.executeQuery("SELECT id FROM orders WHERE id = 4 AND state = 'open' AND uid = 7 AND color = 'red'").close();
            // Only one request is made, and the query terms follow their order in the WHERE
            // clause, state before color, whatever order the path terms appear in.
            assertEquals(List.of("/users/7/orders/4?state=open&color=red"), requests);
        }
    }

    @Test
    void nextTokenAfterTheRowsAndNextLinkAloneAreFollowed() throws Exception {
        // The rows sit under items. tokens sends the value of next back as the cursor parameter,
        // linked has no parameter and follows next as a link, and plain's next "t2" is not
        // followed.
        String rest = "{\"#hostname\":\"HOST\",\"tokens\":{\"#path\":\"GET /tokens items\",\"#nextPageParameter\":\"cursor\","
                + "\"#nextPageElement\":\"next\",\"id\":\"Integer\"},\"linked\":{\"#path\":\"GET /linked items\",\"#nextPageElement\":\"next\","
                + "\"id\":\"Integer\"},\"plain\":{\"#path\":\"GET /plain items\",\"#nextPageElement\":\"next\",\"id\":\"Integer\"}}";
        bodies.put("/tokens", "{\"items\":[{\"id\":1},{\"id\":2}],\"next\":\"t2\"}");
        bodies.put("/tokens?cursor=t2", "{\"items\":[{\"id\":3}]}");
        bodies.put("/linked", "{\"next\":\"/linked?p=2\",\"items\":[{\"id\":4}]}");
        // A null next ends the paging of linked after its second page.
        bodies.put("/linked?p=2", "{\"next\":null,\"items\":[{\"id\":5}]}");
        bodies.put("/plain", "{\"next\":\"t2\",\"items\":[{\"id\":6}]}");
        try (Connection c = connect(rest, ""); Statement st = c.createStatement()) {
            assertEquals(List.of("1", "2", "3"), column(st.executeQuery("SELECT id FROM tokens"), 1));
            assertEquals(List.of("4", "5"), column(st.executeQuery("SELECT id FROM linked"), 1));
            assertEquals(List.of("6"), column(st.executeQuery("SELECT id FROM plain"), 1));
            assertEquals(List.of("/tokens", "/tokens?cursor=t2", "/linked", "/linked?p=2", "/plain"), requests);
        }
    }

    @Test
    void schemaAndReservedWordsAreMappedLikeTableNames() throws Exception {
        String rest = "{\"#hostname\":\"HOST\",\"shop.people\":{\"#path\":\"/people\",\"user\":\"VarChar(9)\",\"from\":\"VarChar(9)\",\"year\":\"Integer\"}}";
        bodies.put("/people", "[{\"user\":\"ann\",\"from\":\"x\",\"year\":1990}]");
        try (Connection c = connect(rest, ""); Statement st = c.createStatement()) {
            // The schema comes from the "shop." prefix, and the reserved words user and from are
            // given a trailing underscore while year keeps its name.
            assertEquals(List.of("ann x 1990"), column(st.executeQuery("SELECT user_ || ' ' || from_ || ' ' || year FROM shop.people"), 1));
        }
    }

    @Test
    void renamePatternAndSpacedTypeSizesShapeTheColumns() throws Exception {
        // The #rename pattern's capturing group maps api_sales to SALES, and the spaces inside
        // "Decimal( 10, 2)" are accepted.
        String rest = "{\"#hostname\":\"HOST\",\"#rename\":\"(?:api_(\\\\w+)|\\\\w+)\",\"api_sales\":{\"#path\":\"/sales\","
                + "\"total\":\"Decimal( 10, 2)\"}}";
        bodies.put("/sales", "[{\"total\":12.5}]");
        try (Connection c = connect(rest, "")) {
            ResultSet rs = c.getMetaData().getColumns(null, "AUTOREST", "SALES", "%");
            assertTrue(rs.next());
            // getColumns index 4 is COLUMN_NAME, 7 is COLUMN_SIZE and 9 is DECIMAL_DIGITS, giving
            // precision 10 and scale 2.
            assertEquals("TOTAL 10 2", rs.getString(4) + ' ' + rs.getInt(7) + ' ' + rs.getInt(9));
            // The value 12.5 is read back at scale 2 as "12.50".
            assertEquals(List.of("12.50"), column(c.createStatement().executeQuery("SELECT total FROM sales"), 1));
        }
    }

    @Test
    void nestedObjectFieldsGetFreeNamesAndLinkChildRows() throws Exception {
        // The nested customer's name clashes with the top-level name, so it becomes customer_name
        // while city keeps its name; lines[] yields the child table orders_lines.
        String rest = "{\"#hostname\":\"HOST\",\"orders\":{\"#path\":\"/orders\",\"customer\":{\"name\":\"VarChar(9)\",\"city\":\"VarChar(9)\"},"
                + "\"name\":\"VarChar(9)\",\"lines[]\":{\"sku\":\"VarChar(9)\"}}}";
        bodies.put("/orders", "[{\"customer\":{\"name\":\"Bob\",\"city\":\"Oslo\"},\"name\":\"o1\",\"lines\":[{\"sku\":\"a\"}]}]");
        try (Connection c = connect(rest, ""); Statement st = c.createStatement()) {
            // The join on customer_name shows that the child row carries its parent's
            // customer_name.
            ResultSet rs = st.executeQuery("SELECT o.customer_name || ' ' || city || ' ' || name || ' ' || sku FROM orders o JOIN orders_lines l ON l.customer_name = o.customer_name");
            assertEquals(List.of("Bob Oslo o1 a"), column(rs, 1));
        }
    }

    @Test
    void longStringIsCutOrKeptAsTheTruncationMethodSays() throws Exception {
        String rest = "{\"#hostname\":\"HOST\",\"codes\":{\"#path\":\"/codes\",\"code\":\"VarChar(4)\"}}";
        bodies.put("/codes", "[{\"code\":\"ABCDEFGHIJ\"}]");
        try (Connection c = connect(rest, ""); Connection keep = connect(rest, ";StringTruncationMethod=Keep")) {
            // With the default method the 10-character value is cut to the column's 4; Keep
            // returns it whole.
            assertEquals(List.of("ABCD"), column(c.createStatement().executeQuery("SELECT code FROM codes"), 1));
            assertEquals(List.of("ABCDEFGHIJ"), column(keep.createStatement().executeQuery("SELECT code FROM codes"), 1));
        }
    }

    @Test
    void keyAuthReadsJsdoCatalogAndOpenApiDocument() throws Exception {
        String base = "jdbc:datadirect:autorest:Config=http://127.0.0.1:" + server.getAddress().getPort();
        // With UrlParameter authentication every request carries ?api_key=k, so the registered
        // bodies include it.
        bodies.put("/catalog.json?api_key=k", "{\"services\":[{\"name\":\"SPORTS\",\"address\":\"/rest\",\"resources\":[{\"name\":\"Customer\","
                + "\"path\":\"/Customer\",\"schema\":{\"properties\":{\"ds\":{\"properties\":{\"tt\":{\"type\":\"array\",\"items\":"
                + "{\"properties\":{\"num\":{\"type\":\"integer\"}}}}}}}}}]}]}");
        bodies.put("/rest/Customer?api_key=k", "{\"ds\":{\"tt\":[{\"num\":1}]}}");
        bodies.put("/openapi.json", "{\"openapi\":\"3.0.1\",\"paths\":{\"/pets\":{\"get\":{\"responses\":{\"200\":{\"content\":"
                + "{\"application/json\":{\"schema\":{\"type\":\"array\",\"items\":{\"properties\":{\"num\":{\"type\":\"integer\"}}}}}}}}}}}}");
        bodies.put("/pets", "[{\"num\":2}]");
        try (Connection c = DriverManager.getConnection(base + "/catalog.json;AuthenticationMethod=UrlParameter;AuthParam=api_key;SecurityToken=k");
                Connection o = DriverManager.getConnection(base + "/openapi.json;AuthenticationMethod=HttpHeader;AuthHeader=X-Api-Key;SecurityToken=k")) {
            // Service SPORTS becomes the schema and resource Customer the table, whose column num
            // is nested under ds.tt.
            assertEquals(List.of("1"), column(c.createStatement().executeQuery("SELECT num FROM sports.customer"), 1));
            // HttpHeader sends the token in a header, so /pets is requested without a query; the
            // OpenAPI path /pets becomes the table pets.
            assertEquals(List.of("2"), column(o.createStatement().executeQuery("SELECT num FROM pets"), 1));
        }
    }

    @Test
    void tableWithoutKeyKeepsRowsRepeatingItsFirstColumn() throws Exception {
        String rest = "{\"#hostname\":\"HOST\",\"visits\":{\"#path\":\"/visits\",\"name\":\"VarChar(10)\",\"hits\":\"Integer\"}}";
        // Both rows share the first column's value "a", and both are kept because the table has no
        // #key.
        bodies.put("/visits", "[{\"name\":\"a\",\"hits\":1},{\"name\":\"a\",\"hits\":2}]");
        try (Connection c = connect(rest, ""); Statement st = c.createStatement()) {
            assertEquals(List.of("1", "2"), column(st.executeQuery("SELECT hits FROM visits ORDER BY hits"), 1));
            // getPrimaryKeys index 4 is COLUMN_NAME, and without #key no key column is listed.
            assertEquals(List.of(), column(c.getMetaData().getPrimaryKeys(null, "AUTOREST", "VISITS"), 4));
        }
    }

    @Test
    void joinsTableWithItsChildTable() throws Exception {
        bodies.put("/items?page=1", "[{\"id\":1,\"name\":\"a\",\"tags\":[\"x\",\"y\"]},{\"id\":2,\"name\":\"b\",\"tags\":[\"z\"]}]");
        try (Connection c = connect(ITEMS, ""); Statement st = c.createStatement()) {
            // Each tag becomes its own child row joined to its parent on id.
            ResultSet rs = st.executeQuery("SELECT i.name || ':' || t.tags FROM items i JOIN items_tags t ON t.id = i.id ORDER BY 1");
            assertEquals(List.of("a:x", "a:y", "b:z"), column(rs, 1));
            rs = st.executeQuery("SELECT table_name || '=' || COALESCE(normalization_type, '-') FROM information_schema.system_tables WHERE table_schem = 'AUTOREST' AND table_name LIKE 'ITEMS%' ORDER BY 1");
            // The child table is marked LIST, and the parent's normalization_type is null, so it
            // shows as '-'.
            assertEquals(List.of("ITEMS=-", "ITEMS_TAGS=LIST"), column(rs, 1));
        }
    }

    @Test
    void metadataListsTablesAndColumns() throws Exception {
        try (Connection c = connect(ITEMS, "")) {
            DatabaseMetaData md = c.getMetaData();
            // getTables index 3 is TABLE_NAME; the array column appears as the child table, not as
            // a column of ITEMS.
            assertEquals(List.of("ITEMS", "ITEMS_TAGS"), column(md.getTables(null, "AUTOREST", "ITEMS%", null), 3));
            assertEquals(List.of("ID", "NAME"), column(md.getColumns(null, "AUTOREST", "ITEMS", "%"), 4));
            assertEquals(List.of("ID"), column(md.getPrimaryKeys(null, "AUTOREST", "ITEMS"), 4));
            assertEquals(c, md.getConnection());
        }
    }

    @Test
    void insertIsNotSupported() throws Exception {
        try (Connection c = connect(ITEMS, ""); Statement st = c.createStatement()) {
            SQLException ex = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO items (id, name) VALUES (5, 'e')"));
            // Inserts fail with driver error 9073 and SQLState 0A000, the feature-not-supported
            // class.
            assertEquals(9073, ex.getErrorCode());
            assertEquals("0A000", ex.getSQLState());
        }
    }

    @Test
    void configOptionsAloneInParenthesesGiveTheConfiguration() throws Exception {
        bodies.put("/items?page=1", "[{\"id\":1,\"name\":\"a\"}]");
        Path config = dir.resolve("options.rest");
        Files.writeString(config, ITEMS.replace("HOST", "http://127.0.0.1:" + server.getAddress().getPort()));
        // A ConfigOptions value that contains only a parenthesized Config setting is enough to
        // load the configuration.
        try (Connection c = DriverManager.getConnection("jdbc:datadirect:autorest:ConfigOptions=(Config=" + config.toUri() + ")")) {
            assertEquals(List.of("a"), column(c.createStatement().executeQuery("SELECT name FROM items"), 1));
        }
    }

    @Test
    void propertyChecksRefuseTheConnection() throws Exception {
        // Each value is invalid for its property, and each is rejected with error 9503 before any
        // table is read.
        for (String bad : List.of("authenticationMethod=Kerberos", "portnumber=65536", "kcs=______", "readonly=maybe", "Sample=http://bad host/x")) {
            assertEquals(9503, assertThrows(SQLException.class, () -> connect(ITEMS, ";" + bad)).getErrorCode(), bad);
        }
        // UrlParameter authentication without a security token is refused, and the message names
        // securitytoken.
        assertTrue(assertThrows(SQLException.class, () -> connect(ITEMS, ";am=UrlParameter")).getMessage().contains("securitytoken"));
        // Basic authentication with a user and no password gives 9502 with SQLState 08001.
        SQLException ex = assertThrows(SQLException.class, () -> connect(ITEMS, ";AuthenticationMethod=Basic;user=me"));
        assertEquals(9502, ex.getErrorCode());
        assertEquals("08001", ex.getSQLState());
        assertTrue(ex.getMessage().contains("password"));
    }

    @Test
    void typesModePrintsTheTypesAsJson() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // main writes to System.out, so the output is captured in a buffer and the old stream is
        // restored in finally.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            AutoRESTDriver.main(new String[] { "--types" });
        } finally {
            System.setOut(saved);
        }
        JsonNode types = CoreUtil.MAPPER.readTree(out.toString(StandardCharsets.UTF_8));
        // 12 is java.sql.Types.VARCHAR.
        assertEquals(12, types.get("VarChar").get("DATA_TYPE").asInt());
        // VarChar's ORDINAL equals the entry count minus one, so it holds the last ordinal.
        assertEquals(types.size() - 1, types.get("VarChar").get("ORDINAL").asInt());
    }
}
