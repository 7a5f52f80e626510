package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.PhoenixException;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A column holding a nested object (UDT), an array (LIST) or a map (MAP). Its members are its
 * children; child 0 of a MAP is the key column.
 */
public class ComplexColumn extends MetadataColumn implements MetadataTable
{
    /**
     * The table or complex column this column belongs to.
     */
    protected MetadataTable owner;

    private int length;
    private CollectionMode mode;
    private int cap;

    /**
     * @param size the fixed number of elements of an array, 0 when it varies
     */
    public ComplexColumn(MetadataTable parentTable, MetadataKind kind, int size) throws PhoenixException {
        super(parentTable, "");
        this.owner = parentTable;
        this.kind = kind;
        this.length = size;
    }

    protected ComplexColumn(ComplexColumn original) {
        super(original.owner, original);
        this.owner = original.owner;
        this.length = original.length;
        this.mode = original.mode;
        this.cap = original.cap;
    }

    @Override
    public boolean isColumn() {
        return false;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public List<MetadataElement> getChildren() {
        return (List) super.getChildren();
    }

    @Override
    public MetadataTable getRoot() {
        return owner.getRoot();
    }

    @Override
    public ConnectionMetadata getConnection() {
        return owner.getConnection();
    }

    @Override
    public void replaceColumn(MetadataColumn old, MetadataColumn replacement) {
        replaceChild(old, replacement);
    }

    /**
     * The fixed number of elements of an array, 0 when it varies.
     */
    public int getLength() {
        return length;
    }

    /**
     * Sets how the column is shown, with the number of columns a flattened array gets.
     */
    public void setStrategy(CollectionMode mode, int cap) {
        this.mode = mode;
        this.cap = cap;
    }

    /**
     * How the column is shown. Without a mode set, null, or with resolve the one the connection's
     * SchemaFormat gives.
     */
    public CollectionMode getRenderMode(boolean resolve) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * Reads the attributes a subclass adds; called from readXml.
     */
    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
    }

    /**
     * Writes the attributes a subclass adds; called from writeXml.
     */
    protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    }

    /**
     * The attribute as an int, or the default when it is absent or empty.
     */
    protected int readIntAttribute(XMLStreamReader reader, String namespace, String name, int dflt) {
        String text = reader.getAttributeValue(namespace, name);
        return text == null || text.isEmpty() ? dflt : Integer.parseInt(text);
    }

    @Override
    public MetadataColumn getElement() {
        return kind == MetadataKind.LIST && getChildCount() > 0 ? getColumn(0) : null;
    }

    @Override
    protected void writeXml(XMLStreamWriter stream) throws XMLStreamException {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    @Override
    protected void readXml(XMLStreamReader stream) throws XMLStreamException {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }
}
