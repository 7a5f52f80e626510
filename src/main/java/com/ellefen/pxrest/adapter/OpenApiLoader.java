package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.TraceLog;
import com.ellefen.autorestphoenix.api.metadata.MetadataNode;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;
import com.ellefen.pxrest.scanner.ScanOptions;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Builds the provider's tables from an OpenAPI (or Swagger) document: one table per GET path whose
 * response holds an array of objects.
 */
public class OpenApiLoader
{
    private final RestAdapter provider;

    public OpenApiLoader(RestAdapter provider) {
        this.provider = provider;
    }

    /**
     * True (and the provider's groups replaced) when the document is an OpenAPI document.
     *
     * <p>A GET path whose 200 response is an array of objects, or an object with one such array
     * (the path's data path), gives a table in the default group, named by the path's fixed
     * segments ("/owners/{id}/pets" gives "owners_pets"). Its columns are the item's properties
     * ("$ref"s followed), typed as in JSDO catalogs, nullable unless required; the path's
     * parameters are columns too, filled into the path. The paths are relative to the first
     * server's URL (Swagger: host and base path), else to the document's host.
     */
    public boolean load(Connection2 connection, ScanOptions options, URI uri, JsonNode document) {
        if (!document.isObject() || !(document.has("openapi") || document.has("swagger"))) {
            return false;
        }
        TraceLog log = connection.loadLog;
        provider.setBaseUri(baseUri(uri, document));
        provider.setVersion(CoreUtil.getText(CoreUtil.getPath(document, "info"), "version"));

        ArrayList<MetadataNode> groups = new ArrayList<MetadataNode>();
        RestGroup group = provider.findOrCreateNamedGroup(groups, provider.getGroupName(), true);
        JsonNode paths = document.get("paths");
        for (Iterator<Map.Entry<String, JsonNode>> it = paths == null ? null : paths.fields(); it != null && it.hasNext(); ) {
            Map.Entry<String, JsonNode> path = it.next();
            JsonNode get = path.getValue().get("get");
            JsonNode schema = get == null ? null : resolve(document, responseSchema(get));
            String dataPath = null;
            JsonNode item = null;
            if (schema != null && "array".equals(typeOf(schema))) {
                item = resolve(document, schema.get("items"));
            }
            else if (schema != null && schema.get("properties") != null) {
                // Only an object with a single array holds rows.
                int arrays = 0;
                for (Iterator<Map.Entry<String, JsonNode>> p = schema.get("properties").fields(); p.hasNext(); ) {
                    Map.Entry<String, JsonNode> property = p.next();
                    JsonNode value = resolve(document, property.getValue());
                    if ("array".equals(typeOf(value)) && ++arrays == 1) {
                        item = resolve(document, value.get("items"));
                        dataPath = property.getKey();
                    }
                }
                item = arrays == 1 ? item : null;
            }
            JsonNode properties = item == null ? null : item.get("properties");
            if (properties == null || !properties.isObject() || properties.size() == 0) {
                continue;
            }

            RestTableNode table = new RestTableNode(group);
            table.setName(tableName(group, path.getKey()));
            String spec = "GET " + CoreUtil.trim(path.getKey(), '/') + (dataPath == null ? "" : " " + dataPath);
            table.setPaths(new UriBuilder[] { new UriBuilder(null, spec, false) });

            Set<String> required = new HashSet<String>();
            for (JsonNode name : item.path("required")) {
                required.add(name.asText());
            }
            List<MetadataNode> columns = new ArrayList<MetadataNode>();
            Set<String> names = new HashSet<String>();
            for (Iterator<Map.Entry<String, JsonNode>> p = properties.fields(); p.hasNext(); ) {
                Map.Entry<String, JsonNode> property = p.next();
                JsonNode definition = resolve(document, property.getValue());
                RestColumn column = column(table, property.getKey(), definition);
                column.setNullable(!required.contains(property.getKey()) || definition.path("nullable").asBoolean());
                columns.add(column);
                names.add(property.getKey());
            }
            List<JsonNode> parameters = new ArrayList<JsonNode>();
            path.getValue().path("parameters").forEach(parameters::add);
            get.path("parameters").forEach(parameters::add);
            for (JsonNode parameter : parameters) {
                parameter = resolve(document, parameter);
                String name = CoreUtil.getText(parameter, "name");
                if ("path".equals(CoreUtil.getText(parameter, "in")) && name != null && names.add(name)) {
                    RestColumn column = column(table, name, parameter.has("schema") ? resolve(document,
                        parameter.get("schema")) : parameter);
                    column.setNullable(false);
                    columns.add(column);
                }
            }
            table.setChildren(columns);
            group.addChild(table);

            if (log.isEnabled()) {
                log.clear();
                log.put("name", table.getName());
                log.put("path", spec);
                log.log(Level.FINE, "OpenApiLoader.table");
            }
        }
        provider.setGroups(groups);
        return true;
    }

    /**
     * A column of the JSON schema's type and format: JSDO's mapping, objects as JSON, else VarChar.
     */
    private static RestColumn column(RestTableNode table, String name, JsonNode definition) {
        String type = typeOf(definition);
        String mappedType = "object".equals(type) ? "JSON" : JsdoLoader.mapJsonType(type, CoreUtil.getText(definition,
            "format"));
        if (mappedType == null) {
            mappedType = "VarChar";
        }
        Long maxLength = CoreUtil.getLong(definition, "maxLength");
        int length = 0, scale = 0;
        switch (mappedType) {
        case "VarChar":
            length = maxLength == null ? 0x7FFF : maxLength.intValue();
            break;
        case "VarBinary":
            length = maxLength == null ? 0xFFFFFF : maxLength.intValue();
            break;
        case "Timestamp":
            scale = 3;
            length = 23;
            break;
        default:
            break;
        }
        return new RestColumn(table, name, mappedType, length, scale, null);
    }

    /**
     * The schema's type; of a type list ("string", "null") the first that is not "null".
     */
    private static String typeOf(JsonNode schema) {
        JsonNode type = schema == null ? null : schema.get("type");
        if (type != null && type.isArray()) {
            for (JsonNode t : type) {
                if (!"null".equals(t.asText())) {
                    return t.asText();
                }
            }
            return null;
        }
        return type == null ? null : type.asText();
    }

    /**
     * The schema of the operation's 200 response: its JSON content's (OpenAPI 3) or its own
     * (Swagger 2).
     */
    private static JsonNode responseSchema(JsonNode operation) {
        JsonNode ok = operation.path("responses").get("200");
        if (ok == null) {
            return null;
        }
        JsonNode content = ok.get("content");
        if (content == null || !content.isObject()) {
            return ok.get("schema");
        }
        JsonNode media = null;
        for (Iterator<Map.Entry<String, JsonNode>> it = content.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> type = it.next();
            if (media == null || type.getKey().contains("json")) {
                media = type.getValue();
            }
            if (type.getKey().contains("json")) {
                break;
            }
        }
        return media == null ? null : media.get("schema");
    }

    /**
     * The node a "$ref" ("#/components/schemas/Pet") names, followed until a node without one.
     */
    private static JsonNode resolve(JsonNode document, JsonNode node) {
        for (int i = 0; node != null && node.has("$ref") && i < 32; i++) {
            String ref = node.get("$ref").asText();
            node = document;
            for (String step : ref.startsWith("#/") ? ref.substring(2).split("/") : new String[0]) {
                node = node == null ? null : node.get(step.replace("~1", "/").replace("~0", "~"));
            }
        }
        return node;
    }

    /**
     * The address the paths are relative to, ending in '/'.
     */
    private static String baseUri(URI uri, JsonNode document) {
        String base;
        JsonNode server = document.path("servers").path(0);
        if (server.has("url")) {
            base = server.get("url").asText();
            for (Iterator<Map.Entry<String, JsonNode>> it = server.path("variables").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> variable = it.next();
                base = base.replace('{' + variable.getKey() + '}', variable.getValue().path("default").asText());
            }
        }
        else if (document.has("host")) {
            String scheme = document.path("schemes").path(0).asText(uri.getScheme());
            base = scheme + "://" + document.get("host").asText() + document.path("basePath").asText("");
        }
        else {
            base = document.path("basePath").asText("/");
        }
        base = uri.resolve(base).toString();
        return base.endsWith("/") ? base : base + '/';
    }

    /**
     * The path's fixed segments joined by '_', made unique in the group.
     */
    private static String tableName(RestGroup group, String path) {
        StringBuilder name = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty() && !segment.startsWith("{")) {
                name.append(name.length() == 0 ? "" : "_").append(segment);
            }
        }
        String base = name.length() == 0 ? "root" : name.toString();
        String unique = base;
        for (int n = 2; group.getChild(unique) != null; n++) {
            unique = base + '_' + n;
        }
        return unique;
    }
}
