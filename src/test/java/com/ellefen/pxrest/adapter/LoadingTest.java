package com.ellefen.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.autorestphoenix.api.TableNode;
import com.ellefen.autorestphoenix.api.metadata.CollectionMode;
import com.ellefen.autorestphoenix.api.metadata.ComplexColumn;
import com.ellefen.autorestphoenix.api.metadata.MetadataColumn;
import com.ellefen.autorestphoenix.api.metadata.MetadataKind;
import com.ellefen.autorestphoenix.api.type.DataType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Building tables from what a service says about itself: a sample response learned into columns
 * and saved as "&lt;name&gt;.rest", a JSDO catalog and an OpenAPI document.
 */
class LoadingTest
{
    @TempDir
    File dir;

    private static MetadataColumn column(TableNode table, String name) {
        for (MetadataColumn column : table.getColumns()) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        throw new AssertionError("no column " + name);
    }

    private static DataType type(MetadataColumn column) {
        return column.getTypeInfo().getDataType();
    }

    private static String address(AdapterTestSupport.Opened opened, TableNode table) throws URISyntaxException {
        return opened.connection.buildUri(((RestTableNode) table).getPaths()[0].getPath(), null, null).build().toString();
    }

    @Test
    void sampleIsLearnedIntoColumnsAndSavedWithBackup() throws IOException {
        String name = "a fairly long product name of forty char";
        try (AdapterTestSupport service = new AdapterTestSupport()) {
            service.route("/api/items?status=open", 200, "{\"total\":2,\"data\":["
                + "{\"id\":1,\"name\":\"" + name + "\",\"price\":2.5,\"created\":\"2024-01-02T03:04:05.123\","
                + "\"uid\":\"550e8400-e29b-41d4-a716-446655440000\",\"tags\":[\"a\",\"b\"],"
                + "\"stock\":{\"7\":{\"qty\":1},\"9\":{\"qty\":4}}},"
                + "{\"id\":2,\"name\":\"b\",\"price\":null,\"created\":\"2024-02-03T04:05:06.5\",\"tags\":[]}]}");
            Files.write(new File(dir, "TEST.rest").toPath(), "{}".getBytes(StandardCharsets.UTF_8));

            AdapterTestSupport.Opened opened = AdapterTestSupport.open("createmap=NotExist",
                "Sample=" + service.base() + "/api/items?status=open", dir);
            TableNode items = opened.table("items");

            assertEquals(DataType.Integer, type(column(items, "id")));
            assertEquals(0, column(items, "id").getIndex());
            assertEquals(DataType.VarChar, type(column(items, "name")));
            assertEquals(60, column(items, "name").getMaxLength());
            assertEquals(DataType.Double, type(column(items, "price")));
            assertTrue(column(items, "price").isNullable());
            assertEquals(DataType.Timestamp, type(column(items, "created")));
            assertEquals(3, column(items, "created").getScaleValue());
            assertEquals(DataType.GUID, type(column(items, "uid")));
            ComplexColumn tags = (ComplexColumn) column(items, "tags");
            assertEquals(MetadataKind.LIST, tags.getKind());
            assertEquals(CollectionMode.NORMALIZE, tags.getRenderMode(true));
            assertEquals(DataType.VarChar, type(tags.getColumns().get(0)));
            ComplexColumn stock = (ComplexColumn) column(items, "stock");
            assertEquals(MetadataKind.MAP, stock.getKind());
            assertEquals(DataType.Integer, type(stock.getColumns().get(0)));

            // The sample's query parameter became a column whose equality sends it.
            JsonNode saved = new ObjectMapper().readTree(new File(dir, "TEST.rest"));
            assertEquals("status", saved.at("/items/status/#eq").asText());
            assertEquals("GET " + service.base() + "/api/items data", saved.at("/items/#path/0").asText());
            assertEquals("Integer,#key", saved.at("/items/id").asText());
            assertEquals("VarChar(64)", saved.at("/items/tags[]").asText());
            assertEquals("Integer", saved.at("/items/stock{Integer}/qty").asText());
            assertEquals("{}", new String(Files.readAllBytes(new File(dir, "TEST.rest.bak").toPath()),
                StandardCharsets.UTF_8));
        }
    }

    @Test
    void jsdoCatalogGivesItsServicesTables() throws IOException, URISyntaxException {
        String catalog = "{\"version\":\"1.3\",\"services\":[{\"name\":\"Sports\",\"address\":\"/rest/Sports\","
            + "\"resources\":[{\"name\":\"Customer\",\"path\":\"/Customer\",\"schema\":{\"type\":\"object\","
            + "\"properties\":{\"dsCustomer\":{\"type\":\"object\",\"properties\":{\"ttCustomer\":{\"type\":\"array\","
            + "\"primaryKey\":[\"CustNum\"],\"items\":{\"type\":\"object\",\"properties\":{"
            + "\"CustNum\":{\"type\":\"integer\",\"ablType\":\"INTEGER\"},"
            + "\"Name\":{\"type\":\"string\",\"ablType\":\"CHARACTER\",\"title\":\"Customer Name\"},"
            + "\"Balance\":{\"type\":\"number\",\"ablType\":\"DECIMAL\",\"semanticType\":\"Currency\"},"
            + "\"Phones\":{\"type\":\"array\",\"ablType\":\"CHARACTER\",\"maxItems\":2}}}}}}}}}]}]}";
        try (AdapterTestSupport service = new AdapterTestSupport()) {
            service.route("/static/catalog.json", 200, catalog);
            AdapterTestSupport.Opened opened = AdapterTestSupport.open("createmap=Session",
                "Config=" + service.base() + "/static/catalog.json", dir);
            TableNode customer = opened.table("Customer");

            assertEquals("Sports", customer.getParent().getName());
            assertEquals(service.base() + "/rest/Sports/Customer", address(opened, customer));
            assertEquals(0, column(customer, "CustNum").getIndex());
            assertFalse(column(customer, "CustNum").isNullable());
            assertEquals(DataType.Decimal, type(column(customer, "Balance")));
            assertEquals(2, column(customer, "Balance").getScaleValue());
            assertEquals(MetadataKind.LIST, ((ComplexColumn) column(customer, "Phones")).getKind());
        }
    }

    @Test
    void openApiDocumentGivesItsListingPathsAsTables() throws IOException, URISyntaxException {
        String pets = "{\"$ref\":\"#/components/schemas/Pet\"}";
        String document = "{\"openapi\":\"3.0.1\",\"servers\":[{\"url\":\"/v1\"}],\"paths\":{"
            + "\"/pets\":{\"get\":{\"responses\":{\"200\":{\"content\":{\"application/json\":{\"schema\":"
            + "{\"type\":\"array\",\"items\":" + pets + "}}}}}}},"
            + "\"/owners/{ownerId}/pets\":{\"get\":{\"parameters\":[{\"name\":\"ownerId\",\"in\":\"path\","
            + "\"schema\":{\"type\":\"integer\"}}],\"responses\":{\"200\":{\"content\":{\"application/json\":{\"schema\":"
            + "{\"type\":\"object\",\"properties\":{\"total\":{\"type\":\"integer\"},\"data\":{\"type\":\"array\","
            + "\"items\":" + pets + "}}}}}}}}},"
            + "\"/pets/{id}\":{\"get\":{\"responses\":{\"200\":{\"content\":{\"application/json\":{\"schema\":" + pets
            + "}}}}}}},"
            + "\"components\":{\"schemas\":{\"Pet\":{\"type\":\"object\",\"required\":[\"id\"],\"properties\":{"
            + "\"id\":{\"type\":\"integer\",\"format\":\"int64\"},\"name\":{\"type\":\"string\",\"maxLength\":40},"
            + "\"born\":{\"type\":\"string\",\"format\":\"date\"}}}}}}";
        try (AdapterTestSupport service = new AdapterTestSupport()) {
            service.route("/openapi.json", 200, document);
            AdapterTestSupport.Opened opened = AdapterTestSupport.open("createmap=Session",
                "Config=" + service.base() + "/openapi.json", dir);
            TableNode list = opened.table("pets");
            TableNode owned = opened.table("owners_pets");

            assertEquals(service.base() + "/v1/pets", address(opened, list));
            assertEquals(DataType.BigInt, type(column(list, "id")));
            assertFalse(column(list, "id").isNullable());
            assertEquals(40, column(list, "name").getMaxLength());
            assertEquals(DataType.Date, type(column(list, "born")));
            assertEquals("data", ((RestTableNode) owned).getPaths()[0].getDataPath());
            assertEquals(DataType.Integer, type(column(owned, "ownerId")));
            assertThrows(IllegalArgumentException.class, () -> opened.table("pets_2"));
            assertEquals(RestSyntax.OPENAPI, ((RestAdapter) opened.catalog).getSyntax());
        }
    }
}
