package com.ellefen.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Keeping the catalog between connections as the createmap property says: "&lt;name&gt;.xml" read
 * back instead of loading again, and the ".rest" file written by saveRestFile.
 */
class CatalogKeepingTest
{
    @TempDir
    File dir;

    private static JsonNode json(AdapterTestSupport.Opened opened) {
        return ((RestAdapter) opened.catalog).toJson(null);
    }

    @Test
    void keptCatalogIsReadBackWithoutSamplingAgain() throws IOException {
        try (AdapterTestSupport service = new AdapterTestSupport()) {
            service.route("/items", 200, "[{\"id\":1,\"name\":\"a\",\"tags\":[\"x\"]},{\"id\":2,\"name\":\"b\",\"tags\":[]}]");
            String properties = "Sample=" + service.base() + "/items";

            AdapterTestSupport.Opened first = AdapterTestSupport.open("createmap=NotExist", properties, dir);
            int sampled = service.exchanges.size();
            assertTrue(sampled > 0);
            assertTrue(new File(dir, "TEST.xml").isFile());
            assertTrue(new File(dir, "TEST.rest").isFile());

            AdapterTestSupport.Opened second = AdapterTestSupport.open("createmap=NotExist", properties, dir);
            assertEquals(sampled, service.exchanges.size());
            assertEquals(json(first), json(second));

            List<List<Object>> rows = second.rows("items", null);
            assertEquals(2, rows.size());
            assertEquals(first.rows("items", null), rows);
        }
    }

    @Test
    void keptAndSavedConfigurationsReloadToTheSameTables() throws IOException {
        String config = "{\"#pageNumberParameter\":\"page\",\"#pageSizeParameter\":\"size\",\"#maximumPageSize\":50,"
            + "\"#firstPageNumber\":1,"
            + "\"#http\":[{\"#code\":404,\"#operation\":\"SELECT\",\"#action\":\"EMPTY\",\"#message\":\"gone\"}],"
            + "\"orders\":{\"#path\":\"GET /orders\",\"#headers\":{\"X-Api\":\"k\"},\"#nextPageParameter\":\"cursor\","
            + "\"#nextPageElement\":\"next\",\"id\":\"integer,#key\",\"total\":\"decimal(10.2)\",\"at\":\"timestamp(3)\","
            + "\"lines\":{\"sku\":\"varchar(20)\",\"qty\":\"integer\"},\"tags[]\":\"varchar\"},"
            + "\"customers\":{\"#path\":[\"GET /customers\",\"GET /customers/{id}\"],\"id\":\"integer\","
            + "\"name\":{\"#type\":\"varchar(40)\",\"#eq\":\"name\",\"#header\":true}}}";
        Files.write(new File(dir, "api.rest").toPath(), config.getBytes(StandardCharsets.UTF_8));

        JsonNode built = json(AdapterTestSupport.open("createmap=NotExist", "Config=api.rest", dir));
        // the kept catalog stands in for the configuration
        Files.write(new File(dir, "api.rest").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        JsonNode kept = json(AdapterTestSupport.open("createmap=NotExist", "Config=api.rest", dir));
        JsonNode saved = json(AdapterTestSupport.open("createmap=Session", "Config=TEST.rest", dir));

        assertEquals(built, kept);
        assertEquals(built, saved);
        assertEquals("gone", saved.at("/#http/0/#message").asText());
        assertEquals(404, saved.at("/#http/0/#code").asInt());
        assertEquals("page", saved.at("/#pageNumberParameter").asText());
        assertEquals(50, saved.at("/#maximumPageSize").asInt());
        assertEquals("k", saved.at("/orders/#headers/X-Api").asText());
        assertEquals("cursor", saved.at("/orders/#nextPageParameter").asText());
        assertEquals("Decimal(10.2)", saved.at("/orders/total").asText());
        assertEquals("VarChar(20)", saved.at("/orders/lines/sku").asText());
        assertEquals("VarChar", saved.at("/orders/tags[]").asText());
        assertEquals("GET /customers/{id}", saved.at("/customers/#path/1").asText());
        assertEquals("name", saved.at("/customers/name/#eq").asText());
    }
}
