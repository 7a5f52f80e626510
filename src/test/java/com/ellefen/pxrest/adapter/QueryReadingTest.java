package com.ellefen.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellefen.autorestphoenix.api.TableNode;
import com.ellefen.autorestphoenix.api.io.ResultCursor;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.metadata.ComplexColumn;
import com.ellefen.autorestphoenix.api.query.InFilter;
import com.ellefen.autorestphoenix.api.query.Operand;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.query.Query;
import com.ellefen.autorestphoenix.api.query.RelationalFilter;
import com.ellefen.autorestphoenix.api.core.CoreUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rows read through a connection's cursor as the SQL engine opens it: paged responses, WHERE terms
 * sent in the path, the query string and a POST body, and an array nested in each row.
 */
class QueryReadingTest
{
    private static final String CONFIG = "{"
        + "\"pages\":{\"#path\":\"GET /pages rows\",\"#pageNumberParameter\":\"page\",\"#pageSizeParameter\":\"size\","
        + "\"#maximumPageSize\":2,\"#firstPageNumber\":1,\"id\":\"integer\",\"name\":\"varchar(20)\"},"
        + "\"offsets\":{\"#path\":\"GET /offsets\",\"#rowOffsetParameter\":\"skip\",\"#pageSizeParameter\":\"top\","
        + "\"#maximumPageSize\":2,\"id\":\"integer\"},"
        + "\"tokens\":{\"#path\":\"GET /tokens items\",\"#nextPageParameter\":\"cursor\",\"#nextPageElement\":\"next\","
        + "\"id\":\"integer\"},"
        + "\"users\":{\"#path\":[\"GET /users/{id}\",\"GET /users\"],\"#nextPageElement\":\"next\","
        + "\"id\":\"integer\",\"name\":\"varchar(20)\"},"
        + "\"tickets\":{\"#path\":\"GET /tickets\",\"id\":\"integer\",\"state\":{\"#type\":\"varchar(10)\",\"#eq\":\"state\"}},"
        + "\"search\":{\"#path\":\"POST /search hits\\n{\\\"limit\\\":5}\",\"id\":\"integer\","
        + "\"q\":{\"#type\":\"varchar(20)\",\"#eq\":\"query\",\"#virtual\":true}},"
        + "\"orders\":{\"#path\":\"GET /orders\",\"id\":\"integer\",\"lines[]\":{\"sku\":\"varchar(10)\",\"qty\":\"integer\"}}"
        + "}";

    @TempDir
    File dir;

    private AdapterTestSupport service;
    private AdapterTestSupport.Opened opened;

    @BeforeEach
    void open() throws IOException {
        Files.write(new File(dir, "api.rest").toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        service = new AdapterTestSupport();
        opened = AdapterTestSupport.open("servername=" + service.base() + ";createmap=Session", "Config=api.rest", dir);
    }

    @AfterEach
    void close() {
        service.close();
    }

    private List<String> requested() {
        List<String> uris = new ArrayList<String>();
        for (AdapterTestSupport.Exchange exchange : service.exchanges) {
            uris.add(exchange.uri);
        }
        return uris;
    }

    private Attribute column(String table, String name) {
        return opened.table(table).findColumn(name).getParameter();
    }

    private static RelationalFilter equal(Attribute column, Object value) {
        return new RelationalFilter(Predicate.EQUAL, column, new Operand(Operand.VALUE, value));
    }

    private static InFilter in(Attribute column, Object... values) {
        Operand[] operands = new Operand[values.length];
        for (int i = 0; i < values.length; i++) {
            operands[i] = new Operand(Operand.VALUE, values[i]);
        }
        return new InFilter(column, operands);
    }

    private static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    void tablesAreReadAcrossPagesByNumberOffsetTokenAndLink() {
        service.route("/pages?page=1&size=2", 200, "{\"rows\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]}")
            .route("/pages?page=2&size=2", 200, "{\"rows\":[{\"id\":3,\"name\":\"c\"}]}")
            .route("/offsets?skip=0&top=2", 200, "[{\"id\":1},{\"id\":2}]")
            .route("/offsets?skip=2&top=2", 200, "[{\"id\":3},{\"id\":4}]")
            .route("/offsets?skip=4&top=2", 200, "[]")
            .route("/tokens", 200, "{\"next\":\"t2\",\"items\":[{\"id\":1}]}")
            .route("/tokens?cursor=t2", 200, "{\"next\":\"/tokens/more?from=3\",\"items\":[{\"id\":2}]}")
            .route("/tokens/more?from=3", 200, "{\"next\":null,\"items\":[{\"id\":3}]}");

        assertEquals(Arrays.asList(row(1, "a"), row(2, "b"), row(3, "c")), opened.rows("pages", null));
        assertEquals(Arrays.asList(row(1), row(2), row(3), row(4)), opened.rows("offsets", null));
        assertEquals(Arrays.asList(row(1), row(2), row(3)), opened.rows("tokens", null));
        assertEquals(Arrays.asList("/pages?page=1&size=2", "/pages?page=2&size=2", "/offsets?skip=0&top=2",
            "/offsets?skip=2&top=2", "/offsets?skip=4&top=2", "/tokens", "/tokens?cursor=t2", "/tokens/more?from=3"),
            requested());
    }

    @Test
    void whereTermsFillThePathAndTheQueryString() {
        service.route("/users/2", 200, "{\"id\":2,\"name\":\"b\",\"roles\":[\"x\"]}")
            .route("/users/1", 200, "{\"id\":1,\"name\":\"a\"}")
            .route("/users/3", 200, "{\"id\":3,\"name\":\"c\"}")
            .route("/tickets?state=open", 200, "[{\"id\":1},{\"id\":2}]")
            .route("/tickets?state=new", 200, "[{\"id\":5}]");

        assertEquals(Arrays.asList(row(2, "b")), opened.rows("users", equal(column("users", "id"), 2)));
        assertEquals(Arrays.asList(row(1, "a"), row(3, "c")), opened.rows("users", in(column("users", "id"), 1, 3)));
        assertEquals(Arrays.asList(row(1, "open"), row(2, "open"), row(5, "new")),
            opened.rows("tickets", in(column("tickets", "state"), "open", "new")));
        assertEquals(Arrays.asList("/users/2", "/users/1", "/users/3", "/tickets?state=open", "/tickets?state=new"),
            requested());
    }

    @Test
    void postBodyCarriesTheConfiguredBodyAndTheFilterValue() throws IOException {
        service.route("/search", 200, "{\"hits\":[{\"id\":7}]}");

        assertEquals(Arrays.asList(row(7, "abc")), opened.rows("search", equal(column("search", "q"), "abc")));
        assertEquals(Arrays.asList(row(7, null)), opened.rows("search", null));
        AdapterTestSupport.Exchange exchange = service.exchanges.get(0);
        assertEquals("POST", exchange.method);
        assertEquals(CoreUtil.MAPPER.readTree("{\"limit\":5,\"query\":\"abc\"}"), CoreUtil.MAPPER.readTree(exchange.body));
        assertEquals(CoreUtil.MAPPER.readTree("{\"limit\":5}"), CoreUtil.MAPPER.readTree(service.exchanges.get(1).body));
    }

    @Test
    void nestedArrayIsReadAsChildTable() {
        service.route("/orders", 200, "[{\"id\":1,\"lines\":[{\"sku\":\"a\",\"qty\":2},{\"sku\":\"b\",\"qty\":1}]},"
            + "{\"id\":2,\"lines\":[]}]");
        TableNode table = opened.table("orders");
        ComplexColumn lines = (ComplexColumn) table.findColumn("lines");
        Query query = AdapterTestSupport.Opened.query(table, null);
        query.addChild(new Query(lines, Arrays.asList(lines.getFields()), null));

        List<List<Object>> rows = new ArrayList<List<Object>>();
        ResultCursor cursor = opened.connection.openCursor(query, 0, true);
        while (cursor.next()) {
            ResultCursor child = cursor.getChild(0);
            while (child.next()) {
                rows.add(row(cursor.getValue(0), child.getValue(0), child.getValue(1)));
            }
        }
        cursor.close();
        assertEquals(Arrays.asList(row(1, "a", 2), row(1, "b", 1)), rows);
    }
}
