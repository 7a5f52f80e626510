/*
 * Metadata column for UDT, LIST and MAP kinds that keeps four counters (lower, upper, arrays,
 * objects) and renders itself as part of a JSON type description. The constructor seeds the
 * counters from the kind, and readAttributes and writeAttributes carry them through XML.
 * contribute builds a key from the name, type name and bracket notation, then either stores a type
 * string under that key or nests the children's own contributions in a new object.
 */
package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.autorestphoenix.api.PhoenixException;
import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.ellefen.autorestphoenix.api.metadata.ComplexColumn;
import com.ellefen.autorestphoenix.api.metadata.ConnectionMetadata;
import com.ellefen.autorestphoenix.api.metadata.MetadataKind;
import com.ellefen.autorestphoenix.api.metadata.MetadataNode;
import com.ellefen.autorestphoenix.api.metadata.MetadataTable;
import com.ellefen.autorestphoenix.api.metadata.CollectionMode;
import com.ellefen.pxrest.scanner.FieldDefinition;
import com.ellefen.pxrest.scanner.ScanOptions;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class CollectionType extends ComplexColumn implements JsonContributor, AdapterDefaults {

    /**
     * lower starts at Integer.MAX_VALUE and the other three at 0; writeAttributes omits exactly
     * these values and readAttributes falls back to them.
     */
    private int lower = Integer.MAX_VALUE, upper, arrays, objects;

    CollectionType(MetadataTable parentTable, MetadataKind kind, int size) throws PhoenixException {
        super(parentTable, kind, size);

        // Only UDT and LIST seed counters; MAP and other kinds keep the defaults. A LIST of size 4
        // gets lower = upper = 4, while size 0 leaves lower at MAX_VALUE and upper at 0.
        switch (kind) {
        case UDT:
            objects = 5;
            break;
        case LIST:
            if (size > 0)
                upper = lower = size;
            arrays = 5;
            break;
        }
    }

    /**
     * original must be a CollectionType, or these casts throw ClassCastException.
     */
    protected CollectionType(ComplexColumn original) {
        super(original);
        this.lower = ((CollectionType) original).lower;
        this.upper = ((CollectionType) original).upper;
        this.arrays = ((CollectionType) original).arrays;
        this.objects = ((CollectionType) original).objects;
    }

    @Override
    protected void readAttributes(javax.xml.stream.XMLStreamReader xmlReader) throws XMLStreamException {
        // A missing attribute takes the field's default, so a counter left out on write reads back
        // unchanged.
        this.lower = readIntAttribute(xmlReader, null, "lower", Integer.MAX_VALUE);
        this.upper = readIntAttribute(xmlReader, null, "upper", 0);
        this.arrays = readIntAttribute(xmlReader, null, "arrays", 0);
        this.objects = readIntAttribute(xmlReader, null, "objects", 0);
    }

    public void setBounds(int lower, int upper, int arrays) {
        this.lower = lower;
        this.upper = upper;
        this.arrays = arrays;
    }

    public void setObjects(int objects) {
        this.objects = objects;
    }

    public int getLower() {
        return lower;
    }

    public int getUpper() {
        return upper;
    }

    public int getArrays() {
        return arrays;
    }

    public int getObjects() {
        return objects;
    }

    @Override
    protected void writeAttributes(XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (lower != Integer.MAX_VALUE)
            xmlWriter.writeAttribute("lower", Integer.toString(lower));
        if (upper != 0)
            xmlWriter.writeAttribute("upper", Integer.toString(upper));
        if (arrays != 0)
            xmlWriter.writeAttribute("arrays", Integer.toString(arrays));
        if (objects != 0)
            xmlWriter.writeAttribute("objects", Integer.toString(objects));
    }

    @Override
    public void contribute(ObjectNode parent, ScanOptions options) {
        StringBuilder prefix = new StringBuilder();
        // Index of the first child rendered in the generic branch; a MAP starts at 1 to skip its
        // key column at child 0.
        int start_membership_at;

        // The name is left out when the owner is the root and when the name is "~".
        if (!ConnectionMetadata.isRoot(owner) && !getName().equals("~")) {
            prefix.append(FieldDefinition.escape(getName()));
        }
        if (getTypeName() != null) {
            prefix.append('<').append(FieldDefinition.escape(getTypeName())).append('>');
        }

        switch (kind) {
        case LIST:
            start_membership_at = 0;
            // JSONIFY adds no brackets; otherwise a length of 3 gives "[3]" and a length of 0 or
            // less gives "[]".
            if (getRenderMode(false) != CollectionMode.JSONIFY) {
                prefix.append('[');
                int elem_length = getLength();
                if (elem_length > 0) {
                    prefix.append(elem_length);
                }
                prefix.append(']');
            }
            break;
        case MAP:
            start_membership_at = 1;
            prefix.append('{');
            // Child 0 of a MAP is its key, so the key reads {T} or {T<name>}, where T is the key
            // column's describeType result.
            RestColumn kc = (RestColumn) getChild(0);
            prefix.append(kc.describeType(false));
            if (!CoreUtil.isEmpty(kc.getTypeName())) {
                prefix.append('<').append(FieldDefinition.escape(kc.getTypeName())).append('>');
            }
            prefix.append('}');
            break;
        default:
            start_membership_at = 0;
        }

        // A LIST whose single child is a column stores that column's type string directly under
        // the key, with no nested object.
        if (kind == MetadataKind.LIST && getChildCount() == 1 && getChild(0).isColumn()) {
            RestColumn nc = (RestColumn) getChild(0);
            parent.put(prefix.toString(), nc.describeType(false));
        } else if (kind == MetadataKind.LIST && getChildCount() == 1 && ((CollectionType) getChild(0)).kind == MetadataKind.UDT) {
            // expand out the UDT
            ObjectNode obj = CoreUtil.MAPPER.createObjectNode();
            // The single UDT child's members go straight into this object, so the UDT adds no
            // level of its own.
            parent.set(prefix.toString(), obj);
            CollectionType atc = (CollectionType) getChild(0);

            for (int i = 0; i < atc.getChildCount(); i++) {
                ((JsonContributor) atc.getChild(i)).contribute(obj, options);
            }
        } else if (kind == MetadataKind.MAP && getChild(1).isContainer() && ((CollectionType) getChild(1)).getKind() == MetadataKind.UDT) {
            // expand out the UDT
            ObjectNode obj = CoreUtil.MAPPER.createObjectNode();
            // For a MAP the value is child 1; when it is a UDT, its members are nested directly
            // under the map's key.
            parent.set(prefix.toString(), obj);
            CollectionType atc = (CollectionType) getChild(1);

            for (MetadataNode member : atc.getChildren()) {
                ((JsonContributor) member).contribute(obj, options);
            }
        } else if (getRenderMode(false) == CollectionMode.JSONIFY) {
            // A JSONIFY collection that reaches this point renders as the literal type string
            // "JSON".
            parent.put(prefix.toString(), "JSON");
        } else {
            // Other cases, such as a UDT or a list with several children, nest each child from
            // start_membership_at onward; every such child must implement JsonContributor.
            ObjectNode obj = CoreUtil.MAPPER.createObjectNode();
            parent.set(prefix.toString(), obj);
            for (int i = start_membership_at; i < getChildCount(); i++) {
                ((JsonContributor) getChild(i)).contribute(obj, options);
            }
        }
    }

}
