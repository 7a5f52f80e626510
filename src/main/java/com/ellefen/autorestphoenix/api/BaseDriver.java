package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.core.ResponseAction;
import com.ellefen.autorestphoenix.api.core.ResponseRule;
import com.ellefen.autorestphoenix.api.core.TraceLog;
import com.ellefen.autorestphoenix.api.metadata.ConnectionMetadata;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.metadata.MetadataAdapter;
import com.ellefen.autorestphoenix.api.metadata.MetadataBase;
import com.ellefen.autorestphoenix.api.metadata.MetadataColumn;
import com.ellefen.autorestphoenix.api.metadata.MetadataNode;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.schematool.SchemaItem;
import com.ellefen.autorestphoenix.api.zephyr.ZephyrAdapter;
import com.ellefen.autorestphoenix.sql.Catalog;
import com.ellefen.autorestphoenix.sql.lib.FileStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A driver's catalog: its groups of tables, the settings its configuration gave (host name, base
 * URI, options, fixed delay, HTTP status rules), its loading and its keeping between connections.
 * A createmap mode that keeps files (ForceNew, NotExist) keeps the catalog in its store as
 * "&lt;name&gt;.xml" (a "catalog" element holding "group", "table", "column" and nested
 * "collection" elements) beside the configuration "&lt;name&gt;.rest"; NotExist reads it back for
 * the same source instead of loading again.
 */
public abstract class BaseDriver extends MetadataBase implements MetadataAdapter, ZephyrAdapter
{
    protected final TraceLog trace = new TraceLog();

    /**
     * The catalog being loaded: its name and the store that keeps it; null before load.
     */
    protected Catalog catalog;

    /**
     * The managed properties of the connection the catalog was made for.
     */
    protected final PropertyInfo properties;

    /**
     * The host the configuration names ("#hostname"), or null.
     */
    protected String hostname;

    /**
     * HTTP status rules by operation ordinal times 1000 plus status code; null when none.
     */
    protected Map<Integer, List<ResponseRule>> errorMappings;

    /**
     * The delay in milliseconds before each request ("#fixeddelay"), or null.
     */
    protected Integer fixedDelay;

    protected final DriverDescriptor descriptor;

    private final ArrayList<MetadataNode> groups = new ArrayList<MetadataNode>();
    private final Map<String, Object> options = new HashMap<String, Object>();
    private String baseUri;
    private Connection2 connection;
    private String source;
    private boolean readBack;

    protected BaseDriver(DriverRegistry registry, DriverDescriptor descriptor, PropertyInfo properties) {
        this.descriptor = descriptor;
        this.properties = properties;
    }

    public DriverDescriptor getDescriptor() {
        return descriptor;
    }

    public PropertyInfo getProperties() {
        return properties;
    }

    /**
     * A new, empty group of this catalog.
     */
    protected abstract MetadataNode newGroup();

    /**
     * Builds the groups from the connection's sources.
     */
    protected abstract void loadResource(Connection2 connection);

    protected abstract void loadInput(Connection2 connection, boolean startFresh);

    /**
     * Writes the configuration to the store as "&lt;catalog&gt;.rest".
     */
    public abstract void saveRestFile(Connection2 connection);

    public abstract String getBuildId();

    public abstract int getMajorVersion();

    public abstract String getVersionString();

    /**
     * Loads the catalog for the connection, keeps it when the mode says so, and binds its columns
     * to the connection.
     */
    @Override
    public void load(Connection2 connection, Catalog catalog) {
        this.connection = connection;
        this.catalog = catalog;
        readBack = false;
        getConnection();
        loadResource(connection);
        FileStore store = catalog.getSession().getStore();
        if (!readBack && keepsFiles()) {
            writeCatalog(store, catalog.getName() + ".xml");
            saveRestFile(connection);
        }
        for (MetadataNode group : groups) {
            for (int i = 0; i < group.getChildCount(); i++) {
                MetadataColumn.bind((TableNode) group.getChild(i), connection);
            }
        }
    }

    /**
     * True when the store keeps files and the mode is not Session.
     */
    private boolean keepsFiles() {
        return catalog.getSession().getStore().isEnabled() && catalog.getSession().getOptions().getMode() != 2;
    }

    /**
     * Reads back the catalog the store keeps for the source URI; false when there is none to use.
     */
    public boolean readCatalog(URI source) {
        this.source = source == null ? null : source.toString();
        FileStore store = catalog.getSession().getStore();
        String name = catalog.getName() + ".xml";
        // ForceNew (0) always loads again
        if (!keepsFiles() || catalog.getSession().getOptions().getMode() == 0 || !store.exists(name)) {
            return false;
        }
        try (InputStream in = store.open(name)) {
            XMLStreamReader stream = XMLInputFactory.newFactory().createXMLStreamReader(in);
            stream.nextTag();
            if (!Objects.equals(this.source, stream.getAttributeValue(null, "source"))) {
                return false;
            }
            readXml(stream);
            ArrayList<MetadataNode> read = new ArrayList<MetadataNode>();
            while (stream.nextTag() == XMLStreamConstants.START_ELEMENT) {
                MetadataNode group = newGroup();
                group.setName(stream.getAttributeValue(null, "name"));
                ((BaseGroup) group).setPrimary(Boolean.parseBoolean(stream.getAttributeValue(null, "primary")));
                while (stream.nextTag() == XMLStreamConstants.START_ELEMENT) {
                    TableNode table = ((BaseGroup) group).createEntry();
                    table.readXml(stream);
                    MetadataColumn.readElements(stream, table, table);
                    group.addChild(table);
                }
                read.add(group);
            }
            setGroups(read);
        } catch (IOException | XMLStreamException e) {
            throw ErrorFactory.wrap(e);
        }
        readBack = true;
        return true;
    }

    private void writeCatalog(FileStore store, String name) {
        try (OutputStream out = store.create(name, false)) {
            XMLOutputFactory factory = XMLOutputFactory.newFactory();
            factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
            XMLStreamWriter stream = factory.createXMLStreamWriter(out, "UTF-8");
            stream.writeStartDocument("UTF-8", "1.0");
            stream.writeStartElement("catalog");
            writeXml(stream);
            for (MetadataNode group : groups) {
                stream.writeStartElement("group");
                stream.writeAttribute("name", group.getName());
                stream.writeAttribute("primary", Boolean.toString(((BaseGroup) group).isPrimary()));
                for (int i = 0; i < group.getChildCount(); i++) {
                    TableNode table = (TableNode) group.getChild(i);
                    stream.writeStartElement("table");
                    table.writeXml(stream);
                    MetadataColumn.writeElements(stream, table);
                    stream.writeEndElement();
                }
                stream.writeEndElement();
            }
            stream.writeEndElement();
            stream.writeEndDocument();
            stream.close();
        } catch (IOException | XMLStreamException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /**
     * Writes the catalog's attributes on the current element: the source it was loaded from, the
     * host name, base URI and fixed delay, and the options and HTTP status rules as JSON text.
     */
    protected void writeXml(XMLStreamWriter stream) throws XMLStreamException {
        if (source != null) {
            stream.writeAttribute("source", source);
        }
        if (hostname != null) {
            stream.writeAttribute("hostname", hostname);
        }
        if (baseUri != null) {
            stream.writeAttribute("baseUri", baseUri);
        }
        if (fixedDelay != null) {
            stream.writeAttribute("fixedDelay", fixedDelay.toString());
        }
        if (!options.isEmpty()) {
            stream.writeAttribute("options", CoreUtil.MAPPER.valueToTree(options).toString());
        }
        if (errorMappings != null) {
            ArrayNode rules = CoreUtil.MAPPER.createArrayNode();
            for (Map.Entry<Integer, List<ResponseRule>> entry : errorMappings.entrySet()) {
                for (ResponseRule rule : entry.getValue()) {
                    ObjectNode node = rules.addObject();
                    node.put("key", entry.getKey());
                    node.put("action", rule.getAction().name());
                    node.put("match", rule.getMatch());
                    node.put("message", rule.getMessage());
                }
            }
            stream.writeAttribute("http", rules.toString());
        }
    }

    /**
     * Reads the catalog's attributes from the current element.
     */
    public void readXml(XMLStreamReader stream) throws XMLStreamException {
        hostname = stream.getAttributeValue(null, "hostname");
        baseUri = stream.getAttributeValue(null, "baseUri");
        String text = stream.getAttributeValue(null, "fixedDelay");
        fixedDelay = text == null ? null : Integer.valueOf(text);
        options.clear();
        errorMappings = null;
        try {
            text = stream.getAttributeValue(null, "options");
            if (text != null) {
                for (Iterator<Map.Entry<String, JsonNode>> it = CoreUtil.MAPPER.readTree(text).fields(); it.hasNext();) {
                    Map.Entry<String, JsonNode> option = it.next();
                    options.put(option.getKey(), option.getValue().isArray()
                        ? CoreUtil.MAPPER.treeToValue(option.getValue(), String[].class) : option.getValue().asText());
                }
            }
            text = stream.getAttributeValue(null, "http");
            if (text != null) {
                errorMappings = new HashMap<Integer, List<ResponseRule>>();
                for (JsonNode rule : CoreUtil.MAPPER.readTree(text)) {
                    String match = rule.path("match").isNull() ? null : rule.path("match").asText();
                    errorMappings.computeIfAbsent(rule.get("key").asInt(), k -> new LinkedList<ResponseRule>())
                        .add(new ResponseRule(null, match == null ? null : match.getBytes(CoreUtil.CHARSET),
                            ResponseAction.parse(rule.get("action").asText()),
                            rule.path("message").isNull() ? null : rule.path("message").asText()));
                }
            }
        } catch (IOException e) {
            throw new XMLStreamException(e);
        }
    }

    @Override
    public void addSchemaItems(Connection2 connection, ArrayList<SchemaItem> schemaItems) {
        for (MetadataNode group : groups) {
            for (int i = 0; i < group.getChildCount(); i++) {
                schemaItems.add(new SchemaItem((BaseGroup) group, (TableNode) group.getChild(i)));
            }
        }
    }

    /**
     * The connection's view of this catalog, made on first use; null before the catalog is loaded.
     */
    public ConnectionMetadata getConnection() {
        if (connection == null) {
            return null;
        }
        if (connection.getMetadata() == null) {
            connection.setMetadata(new ConnectionMetadata(connection, this));
        }
        return connection.getMetadata();
    }

    public String getHostName() {
        return hostname;
    }

    public void setHostName(String hostname) {
        this.hostname = hostname;
    }

    public void setFixedDelay(Integer fixedDelay) {
        this.fixedDelay = fixedDelay;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Sets an option the configuration gave, under its lower-case name.
     */
    public void setOption(String name, Object value) {
        options.put(name.toLowerCase(), value);
    }

    public Object getOption(String name) {
        return options.get(name.toLowerCase());
    }

    /**
     * True when the configuration gave the option of that lower-case name.
     */
    public boolean supportsParameter(String name) {
        return options.containsKey(name);
    }

    public void setErrorMappings(Map<Integer, List<ResponseRule>> errorMappings) {
        this.errorMappings = errorMappings;
    }

    public int groupCount() {
        return groups.size();
    }

    public MetadataNode getGroup(int index) {
        return groups.get(index);
    }

    /**
     * The group of exactly that name, or null.
     */
    public MetadataNode findGroup(String name) {
        for (MetadataNode group : groups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    public void addGroup(MetadataNode group) {
        groups.add(group);
    }

    public void setGroups(ArrayList<MetadataNode> groups) {
        this.groups.clear();
        this.groups.addAll(groups);
    }
}
