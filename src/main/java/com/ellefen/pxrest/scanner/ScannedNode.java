package com.ellefen.pxrest.scanner;

import com.ellefen.autorestphoenix.api.type.DataType;

import java.util.Collection;

/**
 * One field of the scanned rows, merged over every row seen: its name, the type that holds every
 * value seen, sizes, whether it was always present and never null, and for an object, an array
 * or a map its members, items or entries.
 */
public class ScannedNode
{
    protected String name;
    protected DataType dataType;
    protected ScanOptions options;
    protected Collection<ScannedNode> children;
    protected ScannedNode keyNode;
    protected boolean map;
    protected boolean mapEntry;
    protected boolean array;
    protected boolean arrayItem;
    protected boolean chunked;
    protected int minSize;
    protected int maxSize;
    protected int depth;
    protected int length;
    protected int scale;
    protected int width;
    protected boolean nullable;
    protected boolean required;
    protected String filter;
    protected int filterMode;
    protected String defaultValue;

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public ScanOptions getOptions() {
        return options;
    }

    /**
     * The members of an object or the items of an array; null when there are none.
     */
    public Collection<ScannedNode> getChildren() {
        return children;
    }

    /**
     * The item of an array or the value of a map; with create, made when there is none.
     */
    public ScannedNode getChild(boolean create) {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }

    /**
     * The key of a map.
     */
    public ScannedNode getKeyNode() {
        return keyNode;
    }

    public boolean isMap() {
        return map;
    }

    public boolean isMapEntry() {
        return mapEntry;
    }

    public boolean isArray() {
        return array;
    }

    public boolean isArrayItem() {
        return arrayItem;
    }

    /**
     * True when the rows came as a sequence of objects rather than one array.
     */
    public boolean isChunked() {
        return chunked;
    }

    /**
     * The fewest and most items an array had, and how deep its items nest.
     */
    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getDepth() {
        return depth;
    }

    public int getLength() {
        return length;
    }

    public int getScale() {
        return scale;
    }

    /**
     * The widest text seen.
     */
    public int getWidth() {
        return width;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * The filter specification of a field that stands for a request parameter, else null.
     */
    public String getFilter() {
        return filter;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
