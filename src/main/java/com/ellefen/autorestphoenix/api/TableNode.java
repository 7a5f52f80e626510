package com.ellefen.autorestphoenix.api;

import com.ellefen.autorestphoenix.api.core.PaginationBase;
import com.ellefen.autorestphoenix.api.metadata.ComplexColumn;
import com.ellefen.autorestphoenix.api.metadata.ConnectionMetadata;
import com.ellefen.autorestphoenix.api.metadata.MetadataColumn;
import com.ellefen.autorestphoenix.api.metadata.MetadataElement;
import com.ellefen.autorestphoenix.api.metadata.MetadataKind;
import com.ellefen.autorestphoenix.api.metadata.MetadataNode;
import com.ellefen.autorestphoenix.api.metadata.MetadataTable;
import com.ellefen.autorestphoenix.api.metadata.TableMeta;
import com.ellefen.autorestphoenix.api.zephyr.UriBuilder;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A table of the catalog: its columns and complex columns, its paging and its group.
 */
public abstract class TableNode extends MetadataNode implements MetadataTable, TableMeta
{
    protected SchemaNode owner;

    protected DriverDescriptor driver;

    private boolean enabled;

    protected TableNode(SchemaNode owner) {
        this.owner = owner;
        this.driver = owner.getDriver();
        if (owner instanceof MetadataNode) {
            this.parent = (MetadataNode) owner;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public List<MetadataElement> getChildren() {
        return (List) super.getChildren();
    }

    @Override
    public MetadataTable getRoot() {
        return this;
    }

    @Override
    public ConnectionMetadata getConnection() {
        return owner.getAdapter().getConnection();
    }

    @Override
    public void replaceColumn(MetadataColumn old, MetadataColumn replacement) {
        replaceChild(old, replacement);
    }

    public BaseDriver getAdapter() {
        return owner.getAdapter();
    }

    public DriverDescriptor getDriver() {
        return driver;
    }

    @Override
    public String getAlias() {
        return getSourceName();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A new column of this table or of one of its complex columns.
     */
    public abstract MetadataColumn createColumn(MetadataTable parent, String name);

    /**
     * A new complex column of this table or of one of its complex columns.
     */
    public abstract ComplexColumn createCollection(MetadataTable parent, MetadataKind kind, int size);

    /**
     * The table's entry points, or null when it has none.
     */
    public UriBuilder[] getPaths() {
        return null;
    }

    /**
     * The table's paging settings, or null when it does not page.
     */
    public PaginationBase getPagingFormat() {
        return null;
    }

    /**
     * 0 without paging, 1 for paging by token, 2 for paging by page number or row offset.
     */
    public int getPagingLevel() {
        return 0;
    }

    /**
     * Reads the table's attributes from the current element.
     */
    protected void readXml(XMLStreamReader stream) throws XMLStreamException {
        name = stream.getAttributeValue(null, "name");
        typeName = stream.getAttributeValue(null, "type");
        sourceName = stream.getAttributeValue(null, "source");
        enabled = !"false".equals(stream.getAttributeValue(null, "enabled"));
    }

    /**
     * Writes the table's attributes on the current element.
     */
    protected void writeXml(XMLStreamWriter stream) throws XMLStreamException {
        stream.writeAttribute("name", name);
        if (typeName != null) {
            stream.writeAttribute("type", typeName);
        }
        if (sourceName != null) {
            stream.writeAttribute("source", sourceName);
        }
        if (!enabled) {
            stream.writeAttribute("enabled", "false");
        }
    }
}
