package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.PhoenixException;
import com.ellefen.autorestphoenix.api.type.DataType;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A column holding a nested object (UDT), an array (LIST) or a map (MAP). Its members are its
 * children; child 0 of a MAP is the key column. Its own type is the JSON type, the type it has
 * when shown as one column of JSON text.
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
        setType(DataType.JSON.name(), 0, 0);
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
        if (mode != null || !resolve) {
            return mode;
        }
        ConnectionMetadata metadata = getConnection();
        Connection2 connection = metadata == null ? null : metadata.getConnection();
        // SchemaFormat: 0 NormalizeAll, 1 Flatten, 2 Mixed
        if (connection != null && connection.getProperties().getIntValue("SchemaFormat") == 1 && length > 0) {
            return CollectionMode.FLATTEN;
        }
        return CollectionMode.NORMALIZE;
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

    @Override
    public MetadataColumn getElement() {
        return kind == MetadataKind.LIST && getChildCount() > 0 ? getColumn(0) : null;
    }

    @Override
    protected void writeXml(XMLStreamWriter stream) throws XMLStreamException {
        super.writeXml(stream);
        stream.writeAttribute("kind", kind.name());
        if (length != 0) {
            stream.writeAttribute("size", Integer.toString(length));
        }
        if (mode != null) {
            stream.writeAttribute("mode", mode.name());
            stream.writeAttribute("cap", Integer.toString(cap));
        }
        writeAttributes(stream);
    }

    /**
     * Reads the column's attributes; its kind and size were given to the constructor.
     */
    @Override
    protected void readXml(XMLStreamReader stream) throws XMLStreamException {
        super.readXml(stream);
        String text = stream.getAttributeValue(null, "mode");
        mode = text == null ? null : CollectionMode.valueOf(text);
        cap = readIntAttribute(stream, null, "cap", 0);
        readAttributes(stream);
    }
}
