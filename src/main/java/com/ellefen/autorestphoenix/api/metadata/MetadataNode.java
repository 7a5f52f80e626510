package com.ellefen.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A named node of the catalog tree: a group, a table or a column. Its children are kept in order.
 */
public abstract class MetadataNode extends MetadataBase
{
    public String name;

    /**
     * The type label of a "name&lt;Type&gt;" key; null when none was given.
     */
    protected String typeName;

    /**
     * The name in the source (the JSON key or the service's own name); null means the name.
     */
    protected String sourceName;

    protected MetadataNode parent;

    private final List<MetadataNode> children = new ArrayList<MetadataNode>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public MetadataNode getParent() {
        return parent;
    }

    public MetadataKind getKind() {
        return kind;
    }

    public List<? extends MetadataNode> getChildren() {
        return children;
    }

    public MetadataNode getChild(int index) {
        return children.get(index);
    }

    /**
     * The child of exactly that name, or null.
     */
    public MetadataNode getChild(String name) {
        for (MetadataNode child : children) {
            if (child.getName() != null && child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public int getChildCount() {
        return children.size();
    }

    public void addChild(MetadataNode child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * Replaces the children with the nodes given, in their order.
     */
    public void setChildren(List<? extends MetadataNode> nodes) {
        children.clear();
        for (MetadataNode node : nodes) {
            addChild(node);
        }
    }

    /**
     * Replaces one child by another at the same position.
     */
    protected void replaceChild(MetadataNode old, MetadataNode replacement) {
        int index = children.indexOf(old);
        replacement.parent = this;
        if (index < 0) {
            children.add(replacement);
        } else {
            children.set(index, replacement);
        }
    }

    /**
     * True for a column holding one value.
     */
    public boolean isColumn() {
        return false;
    }

    /**
     * True for a column holding an object, an array or a map.
     */
    public boolean isContainer() {
        return false;
    }
}
