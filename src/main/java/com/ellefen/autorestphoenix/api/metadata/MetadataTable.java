package com.ellefen.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The column view shared by a table and a complex column. Every member is one of the tree
 * operations of {@link MetadataNode} under the name the column-side code uses.
 */
public interface MetadataTable
{
    List<MetadataElement> getChildren();

    MetadataNode getChild(int index);

    MetadataNode getChild(String name);

    void addChild(MetadataNode child);

    /**
     * The table this column view belongs to (itself for a table).
     */
    MetadataTable getRoot();

    ConnectionMetadata getConnection();

    /**
     * Replaces a column by another at the same position.
     */
    void replaceColumn(MetadataColumn old, MetadataColumn replacement);

    @SuppressWarnings({ "unchecked", "rawtypes" })
    default List<MetadataColumn> getColumns() {
        return (List) getChildren();
    }

    default MetadataColumn getColumn(int index) {
        return (MetadataColumn) getChild(index);
    }

    default MetadataColumn findColumn(String name) {
        return (MetadataColumn) getChild(name);
    }

    default void addColumn(MetadataColumn column) {
        addChild(column);
    }

    default MetadataElement getElement(String name) {
        return (MetadataElement) getChild(name);
    }

    default void addElement(MetadataElement element) {
        addChild(element);
    }

    /**
     * The query key of every column holding one value, the members of nested objects included,
     * in column order.
     */
    default Attribute[] getFields() {
        List<Attribute> fields = new ArrayList<Attribute>();
        for (MetadataElement element : getChildren()) {
            if (element.isColumn()) {
                fields.add(((MetadataColumn) element).getParameter());
            } else if (element.getKind() == MetadataKind.UDT) {
                for (Attribute field : ((MetadataTable) element).getFields()) {
                    fields.add(field);
                }
            }
        }
        return fields.toArray(new Attribute[fields.size()]);
    }
}
