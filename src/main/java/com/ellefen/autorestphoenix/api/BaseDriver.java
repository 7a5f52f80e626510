package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.core.ResponseRule;
import com.ellefen.autorestphoenix.api.core.TraceLog;
import com.ellefen.autorestphoenix.api.metadata.ConnectionMetadata;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;
import com.ellefen.autorestphoenix.api.metadata.MetadataAdapter;
import com.ellefen.autorestphoenix.api.metadata.MetadataBase;
import com.ellefen.autorestphoenix.api.metadata.MetadataNode;
import com.ellefen.autorestphoenix.api.props.PropertyInfo;
import com.ellefen.autorestphoenix.api.schematool.SchemaItem;
import com.ellefen.autorestphoenix.api.zephyr.ZephyrAdapter;
import com.ellefen.autorestphoenix.sql.Catalog;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A driver's catalog: its groups of tables, the settings its configuration gave (host name, base
 * URI, options, fixed delay, HTTP status rules), its loading and its keeping between connections.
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

    protected final DriverRegistry registry;

    protected final DriverDescriptor descriptor;

    private final ArrayList<MetadataNode> groups = new ArrayList<MetadataNode>();
    private final Map<String, Object> options = new HashMap<String, Object>();
    private String baseUri;
    private Connection2 connection;

    protected BaseDriver(DriverRegistry registry, DriverDescriptor descriptor, PropertyInfo properties) {
        this.registry = registry;
        this.descriptor = descriptor;
        this.properties = properties;
    }

    public DriverDescriptor getDescriptor() {
        return descriptor;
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

    @Override
    public void load(Connection2 connection, Catalog catalog) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * Reads back the catalog the store keeps for the source URI; false when there is none to use.
     */
    public boolean readCatalog(URI source) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * Writes the catalog's attributes on the current element.
     */
    protected void writeXml(XMLStreamWriter stream) throws XMLStreamException {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * Reads the catalog's attributes from the current element.
     */
    public void readXml(XMLStreamReader stream) throws XMLStreamException {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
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
     * The connection's view of this catalog, made on first use.
     */
    public ConnectionMetadata getConnection() {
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
