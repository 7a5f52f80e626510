/*
 * Builds the adapter's table metadata from a JSDO services document. loadServices walks each
 * service in the root "services" array, turns the service into a RestGroup and each usable
 * resource into a RestTableNode whose columns come from the resource's JSON schema. Column types
 * come first from mapProgressType, using the ablType, and then from mapJsonType, using the JSON
 * type and format. Groups are gathered in a local list and handed to the provider only at the end
 * through setGroups, after empty groups other than the default one are dropped.
 */
package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.TraceLog;
import com.ellefen.autorestphoenix.api.metadata.CollectionMode;
import com.ellefen.autorestphoenix.api.metadata.MetadataNode;
import com.ellefen.autorestphoenix.api.metadata.MetadataTable;
import com.ellefen.autorestphoenix.api.metadata.MetadataKind;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;
import com.ellefen.autorestutil.Texts;
import com.ellefen.pxrest.scanner.ScanOptions;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class JsdoLoader {

    /**
     * The adapter that receives the base URI, the version and the final group list, and that
     * supplies the groups.
     */
    private RestAdapter provider;

    /**
     * Set the provider instance.
     * @param provider - The provider instance.
     */
    public JsdoLoader(RestAdapter provider) {
        this.provider = provider;
    }

    /**
     * Read JSDO services file (including the root node).
     * Returns false only when the root has no "services" array. Otherwise it returns true and
     * replaces the provider's groups, even if no table was loaded.
     * @param con - The connection instance.
     * @param options - The scanner options.
     * @param uri - The JSDO root node URI.
     * @param services - The JSDO root node.
     * @return Returns true if a services array was found. Returns false otherwise.
     */
    public boolean loadServices(Connection2 con, ScanOptions options, URI uri, JsonNode services) {
        TraceLog log = con.loadLog;

        JsonNode services_node = CoreUtil.getPath(services, "services");
        if ((services_node == null) || !services_node.isArray()) return false;

        // The base URI is the parent of the directory holding the root document: a root at
        // /app/static/svc.json gives /app/.
        provider.setBaseUri(uri.resolve("..").toString());

        // Groups collect here so that pruning and setGroups can act on the full set once every
        // service has been read.
        ArrayList<MetadataNode> schemas = new ArrayList<MetadataNode>(); // Temporary schemas array.

        String version = CoreUtil.getText(services, "version");
        provider.setVersion(version);

        if (log.isEnabled()) {
            log.clear();
            if (version != null) log.put("version", version);
            log.log(Level.FINE, "JsdoLoader.initialize");
        }

        // Services without a name fall into this group, and it is the one group kept even when
        // empty.
        String schemaName = provider.getGroupName(); // Default schema name.

        int rootCount = services_node.size();
        for (int rootItem=0; rootItem<rootCount; ++rootItem) {
            JsonNode schema_node = services_node.get(rootItem);
            if ((schema_node == null) || !schema_node.isObject()) continue;

            // Isolate resources.*
            JsonNode resources_node = schema_node.get("resources");
            // A service needs a non-empty resources array; otherwise it contributes nothing, not
            // even a group.
            if ((resources_node == null) || (!resources_node.isArray() || resources_node.size() == 0)) continue;
            ArrayNode resources = (ArrayNode)resources_node;

            // Read schema.
            String schemaTag = CoreUtil.getText(schema_node, "name");

            String path = CoreUtil.getText(schema_node, "address");
            // Slashes are trimmed from both ends so the address can be joined to the resource path
            // with a single slash; if the trimmed address is null, the service is skipped.
            path = CoreUtil.trim(path, '/');
            if (path == null) continue;

            // Looked up by name in the local list, using the default group name when the service
            // has none.
            RestGroup schema = provider.findOrCreateNamedGroup(schemas,
                (schemaTag != null ? schemaTag : schemaName),
                true);

            if (log.isEnabled()) {
                log.clear();
                log.put("package", schema.getName());
                log.put("name", schemaTag);
                log.put("path", path);
                log.log(Level.FINE, "JsdoLoader.schema");
            }

            int itemCount = resources.size();

            for (int item=0; item<itemCount; ++item) {
                // schema_node is reused for the resource entry and then for its schema/properties;
                // the outer loop reads a fresh service node on each pass, so the reuse does not
                // carry across services.
                schema_node = resources.get(item);
                String name = CoreUtil.getText(schema_node, "name");

                String uripath = CoreUtil.getText(schema_node, "path");
                uripath = CoreUtil.trim(uripath, '/');

                schema_node = CoreUtil.getPath(schema_node, "schema/properties");
                if (schema_node == null) continue;

                Iterator<Map.Entry<String, JsonNode>> schema_it = schema_node.fields();

                // Only the first property of schema/properties is used; its key becomes the first
                // segment of the JSON path, and any further properties are ignored.
                Map.Entry<String, JsonNode> jsonGroup = schema_it.hasNext() ? schema_it.next() : null;
                if (jsonGroup == null) continue;

                String jsonPath = jsonGroup.getKey();

                JsonNode jsonNode = jsonGroup.getValue();
                JsonNode jsonItems = (jsonNode == null ? null : jsonNode.get("properties"));

                Iterator<Map.Entry<String, JsonNode>> items_it;

                if (jsonItems == null) continue;
                items_it = jsonItems.fields();

                // Likewise only the first property under it is used; its key is the second JSON
                // path segment, and its value must be an object describing the table.
                Map.Entry<String, JsonNode> jsonItem = items_it.hasNext() ? items_it.next() : null;
                if (jsonItem == null) continue;

                String jsonName = jsonItem.getKey();

                JsonNode jsonObject = jsonItem.getValue();

                // A resource missing its name or path, or whose table entry is not an object,
                // yields no table.
                if ((name != null) &&
                    (uripath != null) &&
                    (jsonObject != null) && jsonObject.isObject()) {

                    // Maps each primary key field name to its position in the primaryKey array, so
                    // ["custNum","orderNum"] gives custNum→0 and orderNum→1; a repeated name keeps
                    // its last position.
                    Map<String, Integer> primarykey = new HashMap<String, Integer>();

                    jsonNode = jsonObject.get("primaryKey");
                    int keyNum = 0;
                    if ((jsonNode != null) && jsonNode.isArray()) {
                        int keyCnt = jsonNode.size();
                        for (keyNum = 0; keyNum < keyCnt; ++keyNum) {
                            JsonNode keyName = jsonNode.get(keyNum);
                            primarykey.put(keyName.asText(), keyNum);
                        }
                    }

                    jsonNode = CoreUtil.getPath(jsonObject, "items/properties");
                    // Column definitions come from items/properties; an empty or non-object node
                    // yields no table.
                    if ((jsonNode != null) && jsonNode.isObject() && jsonNode.size() != 0) {

                        RestTableNode ftable = new RestTableNode(schema);
                        ftable.setName(name); // Set original table name (before name-mapping).
        
                        // The template joins the URI path and the JSON path with a space: address
                        // /svc/rest/, resource path Customer and keys dsCustomer and ttCustomer
                        // give "svc/rest/Customer dsCustomer/ttCustomer".
                        final UriBuilder furi = new UriBuilder(null, path + '/' + uripath + ' ' + jsonPath + '/' + jsonName, false);
                        ftable.setPaths(new UriBuilder[] { furi });

                        if (log.isEnabled()) {
                            log.clear();
                            log.put("name", name);
                            log.put("uripath", path + '/' + uripath);
                            log.put("jsonPath", jsonPath + '/' + jsonName);
                            log.log(Level.FINE, "JsdoLoader.table");
                        }

                        // Holds both CollectionType entries and plain RestColumn entries, in field
                        // order.
                        List columns = new ArrayList();

                        for (Iterator<Map.Entry<String, JsonNode>> items = jsonNode.fields(); items.hasNext();) {
                            Map.Entry<String, JsonNode> field = items.next();

                            String type = CoreUtil.getText(field.getValue(), "type");
                            String label = CoreUtil.getText(field.getValue(), "title");
                            String fmt = CoreUtil.getText(field.getValue(), "format");

                            String defvalue = CoreUtil.getText(field.getValue(), "default");
                            String semType = CoreUtil.getText(field.getValue(), "semanticType");
                            // A column is nullable unless its "required" text reads as true; a
                            // primary key column is forced to be non-nullable further down.
                            boolean nullable = !Texts.isTrue(CoreUtil.getText(field.getValue(), "required"));
                            String ablType = CoreUtil.getText(field.getValue(), "ablType");
                            int scale, displaySize, arraySize;

                            // A missing or negative scale, width or maxItems becomes 0, which
                            // later steps treat as unset.
                            Long scale_temp = CoreUtil.getLong(field.getValue(), "scale");
                            scale = ((scale_temp != null) && (scale_temp >= 0) ? scale_temp.intValue() : 0);

                            Long displaySize_temp = CoreUtil.getLong(field.getValue(), "width");
                            displaySize = ((displaySize_temp != null) && (displaySize_temp >= 0) ? displaySize_temp.intValue() : 0);

                            Long arraySize_temp = CoreUtil.getLong(field.getValue(), "maxItems");
                            arraySize = ((arraySize_temp != null) && (arraySize_temp >= 0) ? arraySize_temp.intValue() : 0);

                            // Map types.

                            String mappedType;

                            // The ablType takes precedence. The JSON type and format are consulted
                            // only when it maps to nothing, and VarChar is the last resort, so
                            // every column gets a type.
                            mappedType = mapProgressType(ablType, type);
                            if (mappedType == null) {
                                mappedType = mapJsonType(type, fmt);
                            }
                            if (mappedType == null) {
                                mappedType = "VarChar";
                            }

                            // A Currency semantic type overrides any mapping with Decimal of scale
                            // 2 and width 18, which the Decimal case below keeps because 2 does
                            // not exceed 18.
                            if ("Currency".equals(semType)) {
                                mappedType = "Decimal";
                                scale = 2;
                                displaySize = 18;
                            }

                            // Only mapProgressType produces the "[]" suffix, for EXTENT types; for
                            // example, "Integer[]" becomes an Integer element column inside a
                            // list.
                            boolean isCollection = mappedType.endsWith("[]");
                            if (isCollection) {
                                mappedType = mappedType.substring(0, mappedType.length() - 2); // Remove "[]".
                            }

                            // Each type the mappers can return has a case here, and all but
                            // Decimal overwrite the source scale and width. Decimal keeps them,
                            // but turns a zero width into 18 and drops a scale larger than the
                            // width, so width 10 with scale 12 becomes width 10 with scale 0.
                            switch (mappedType) {
                                case "BigInt":
                                    scale = 0;
                                    displaySize = 0;
                                    break;
                                case "Boolean":
                                    scale = 0;
                                    displaySize = 0;
                                    break;
                                case "Decimal":
                                    displaySize = (displaySize == 0 ? 18 : displaySize);
                                    scale = (scale > displaySize ? 0 : scale);
                                    break;
                                case "Double":
                                    scale = 0;
                                    displaySize = 0;
                                    break;
                                case "Float":
                                    scale = 0;
                                    displaySize = 0;
                                    break;
                                case "Integer":
                                    scale = 0;
                                    displaySize = 0;
                                    break;
                                case "GUID":
                                    scale = 0;
                                    displaySize = 16; // 128 bits = 16 bytes.
                                    break;
                                case "Date":
                                    scale = 0;
                                    displaySize = 10; // YYYY-MM-DD
                                    break;
                                case "Timestamp":
                                    scale = 3; // .fff
                                    // With scale 3 this gives 19 + 1 + 3 = 23 characters.
                                    displaySize = 19 + (scale == 0 ? 0 : 1 + scale); // YYYY-MM-DDTHH:MM:SS[.fff]
                                    break;
                                case "TimestampWithTimezone":
                                    scale = 3; // .fff
                                    // With scale 3 this gives 25 + 1 + 3 = 29 characters.
                                    displaySize = 25 + (scale == 0 ? 0 : 1 + scale); // YYYY-MM-DDTHH:MM:SS ...[.fff]
                                    break;
                                case "VarBinary":
                                case "LongVarBinary":
                                case "LongVarChar":
                                    scale = 0;
                                    displaySize = 0xFFFFFF;
                                    break;
                                case "VarChar":
                                    scale = 0;
                                    displaySize = 0x7FFF;
                                    break;
                                case "JSON":
                                    scale = 0;
                                    displaySize = 0;
                                    break;
                            }

                            String columnName = field.getKey();
                            // Columns attach to the table unless the field is a collection; in
                            // that case the element column attaches to the array node instead.
                            MetadataTable metadata = ftable;

                            if (isCollection) {
                                CollectionType array;
                                array = new CollectionType(ftable, MetadataKind.LIST, arraySize);
                                array.setName(columnName);
                                // A list is switched to the FLATTEN strategy, with arraySize as
                                // its width, only when its maxItems was positive and the scan
                                // options' defaultArrayWidth is non-zero.
                                if (arraySize > 0 && options.defaultArrayWidth != 0) {
                                    array.setStrategy(CollectionMode.FLATTEN, arraySize);
                                }

                                columns.add(array);

                                metadata = array; // Override metadata, add array items to array.
                                // The element column is unnamed, and the array node carries the
                                // field name.
                                columnName = "";
                            }

                            RestColumn column = new RestColumn(metadata, columnName, mappedType, displaySize, scale, null);

                            // The lookup uses the raw field key, so primaryKey entries must match
                            // field names exactly; the key's position becomes the column index.
                            Integer key = primarykey.get(field.getKey());
                            if (key != null) {
                                column.setIndex(key); // Set primary key column index.
                                nullable = false;
                            }

                            column.setNullable(nullable);

                            if (!CoreUtil.isEmpty(defvalue)) {
                                column.setDefaultValue(defvalue);
                            }

                            // A title is kept as the label only when it is non-empty and differs
                            // from the field name.
                            if (!CoreUtil.isEmpty(label) && !label.equals(field.getKey())) {
                                column.setLabel(label);
                            }

                            if (isCollection) {
                                metadata.addColumn(column); // Add one column to array.
                            }
                            else {
                                columns.add(column);
                            }
                        }

                        // The table is attached to its group only here, once its children are set.
                        if (columns.size() > 0) {
                            ftable.setChildren(columns);
                            schema.addChild(ftable);
                        }
                    }
                }
            }
        }

        // Prune empty schemas other than the default schema.
        for (Iterator<MetadataNode> iterator = schemas.iterator(); iterator.hasNext();) {
            MetadataNode candidate = iterator.next();
            if ((candidate.getChildCount() == 0) &&
                (!candidate.getName().equals(schemaName))) {
                iterator.remove();
            }
        }

        // Ensures the default group is in the list even when every service had its own name, so
        // the provider always receives at least that group.
        provider.findOrCreateNamedGroup(schemas, schemaName, true);
        provider.setGroups(schemas);

        return true;
    }

    /**
     * Maps an ablType name to an adapter type name, or returns null when the name is unknown. A
     * bare name whose JSON type is "array" is treated as an EXTENT: "INTEGER" with "array" becomes
     * "INTEGER EXTENT", which matches no case. The first token is then mapped again with a null
     * JSON type, which prevents a second suffix, and the result is "Integer[]". A name with a
     * space that is not an EXTENT, or an EXTENT of an unknown type, yields null.
     */
    final String mapProgressType(String ablType, String jsonType) {
        String mappedType = null;
        if (ablType != null) {
            if (ablType.indexOf(' ') == -1 && "array".equals(jsonType)) {
                ablType = ablType + " EXTENT";
            }

            // Matching is case-sensitive, so "integer" maps to nothing here.
            switch (ablType) {
                case "BLOB":
                case "MEMPTR":
                    mappedType = "LongVarBinary";
                    break;
                case "CHARACTER":
                    mappedType = "VarChar";
                    break;
                case "CLOB":
                case "LONGCHAR":
                    mappedType = "LongVarChar";
                    break;
                case "DATE":
                    mappedType = "Date";
                    break;
                case "DATETIME":
                    mappedType = "Timestamp";
                    break;
                case "DATETIME-TZ":
                    mappedType = "TimestampWithTimezone";
                    break;
                case "DECIMAL":
                    mappedType = "Decimal";
                    break;
                case "INT64":
                case "HANDLE":
                case "COM-HANDLE":
                    mappedType = "BigInt";
                    break;
                case "INTEGER":
                    mappedType = "Integer";
                    break;
                case "LOGICAL":
                    mappedType = "Boolean";
                    break;
                case "ROWID":
                    mappedType = "LongVarBinary";
                    break;
                case "TEMP-TABLE":
                case "DATASET":
                    mappedType = "JSON";
                    break;
            }

            if (mappedType == null && ablType.endsWith(" EXTENT")) {
                mappedType = mapProgressType(CoreUtil.token(ablType, 0, ' '), null);
                if (mappedType != null) {
                    mappedType += "[]";
                }
            }
        }
        return mappedType;
    }

    /**
     * Maps a JSON type and format to an adapter type, or returns null when the type is null or is
     * not one of the handled cases, such as "object". For strings, only the formats base64,
     * binary, date, date-time, uuid and guid change the result; any other format, or none, gives
     * VarChar. The type integer with format int64 gives BigInt, and number with format float gives
     * Float.
     */
    static String mapJsonType(String type, String fmt) {
        String mappedType = null;
        if (type != null) {
            switch (type) {
                case "string":
                    if (fmt != null) {
                        if ("password".equals(fmt)) {
                            // SHOULD use VarBinary
                            // SHOULD NOT expose the value
                        }
                        else if ("base64".equals(fmt) || "binary".equals(fmt)) {
                            mappedType = "VarBinary";
                            break;
                        }
                        else if ("date".equals(fmt)) {
                            mappedType = "Date";
                            break;
                        }
                        else if ("date-time".equals(fmt)) {
                            mappedType = "Timestamp";
                            break;
                        }
                        else if ("email".equals(fmt)) {
                            // SHOULD monitor for invalid formats 
                        }
                        else if ("uri".equals(fmt) || "url".equals(fmt)) {
                            // SHOULD only implement for valid URI
                        }
                        else if ("uuid".equals(fmt) || "guid".equals(fmt)) {
                            // SHOULD use Strings or GUIDs
                            mappedType = "GUID";
                            break;
                        }
                        else if ("hostname".equals(fmt) || "ipv4".equals(fmt) || "ipv6".equals(fmt)) {
                            // MUST mandate valid IP address
                        }
                        else {
                            // SHOULD handle properly or expose as string
                        }
                        // Coerce to [U]VarChar (MUST NOT round-trip lexically equivalent data)
                        mappedType = "VarChar";
                        break;
                    }
                    mappedType = "VarChar";
                    break;
                case "integer":
                    if ("int64".equals(fmt)) {
                        mappedType = "BigInt";
                        break;
                    }
                    mappedType = "Integer";
                    break;
                case "number":
                    if ("float".equals(fmt)) {
                        mappedType = "Float";
                    } else {
                        mappedType = "Double";
                    }
                    break;
                case "boolean":
                    mappedType = "Boolean";
                    break;
                case "array":
                    mappedType = "JSON";
                    break;
            }
        }
        return mappedType;
    }
}
