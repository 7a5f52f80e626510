package com.ellefen.pxrest.scanner;

/**
 * A field key of a configuration: "name", "name&lt;Type&gt;" with an explicit type, "name{keyType}"
 * for a map, a name with backslash escapes, or "name as sourceName".
 */
public class FieldDefinition
{
    private String name;
    private String sourceName;
    private FieldType type;
    private FieldType keyType;
    private String keySourceName;
    private String keyFieldName;

    public FieldDefinition(String key) {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }

    /**
     * The text with '&lt;', '&gt;' and '\' escaped by a backslash.
     */
    public static String escape(String text) {
        throw new UnsupportedOperationException("ADAPTER-PART-D");
    }

    public boolean hasExplicitType() {
        return type != null;
    }

    public boolean hasKeyType() {
        return keyType != null;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public FieldType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSourceName() {
        return sourceName;
    }

    public FieldType getKeyType() {
        return keyType;
    }

    public String getKeySourceName() {
        return keySourceName;
    }

    public String getKeyFieldName() {
        return keyFieldName;
    }
}
