package com.ellefen.pxrest.scanner;

import com.ellefen.autorestphoenix.api.type.DataType;
import com.ellefen.pxrest.adapter.RestType;
import com.ellefen.pxrest.adapter.RestTypeRegistry;

/**
 * A field key of a configuration: "name", "name&lt;Type&gt;" with a type label, "name[n]" for a
 * list of n items (none: any number), "name{keyType}" for a map whose keys have that type, and
 * backslash escapes for '&lt;', '&gt;' and '\' in the name and label.
 */
public class FieldDefinition
{
    private String name;
    private String sourceName;
    private FieldType type;
    private FieldType keyType;
    private String keyFieldName;

    public FieldDefinition(String key) {
        int end = key.length();
        if (end > 1 && key.charAt(end - 1) == ']' && key.charAt(end - 2) != '\\') {
            int open = key.lastIndexOf('[');
            String size = open < 0 ? null : key.substring(open + 1, end - 1).trim();
            if (size != null && size.chars().allMatch(Character::isDigit)) {
                // The list's size travels as the scale, as CollectionType takes it.
                type = new FieldType(DataType.List, 0, size.isEmpty() ? 0 : Integer.parseInt(size), false, null);
                end = open;
            }
        }
        else if (end > 1 && key.charAt(end - 1) == '}' && key.charAt(end - 2) != '\\' && key.lastIndexOf('{') >= 0) {
            int open = key.lastIndexOf('{');
            keyType = parseKeyType(unescape(key.substring(open + 1, end - 1)));
            type = new FieldType(DataType.Map, 0, 0, false, null);
            end = open;
        }
        name = unescape(key.substring(0, end));
        sourceName = name;
    }

    /**
     * The text with '&lt;', '&gt;' and '\' escaped by a backslash.
     */
    public static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<' || c == '>' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The text without its escapes and without its "&lt;label&gt;" part.
     */
    private static String unescape(String text) {
        StringBuilder name = new StringBuilder(text.length());
        boolean namePart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i < text.length() - 1) {
                c = text.charAt(++i);
            }
            else if (c == '<' && namePart) {
                namePart = false;
                continue;
            }
            else if (c == '>' && !namePart) {
                namePart = true;
                continue;
            }
            if (namePart) {
                name.append(c);
            }
        }
        return name.toString();
    }

    /**
     * A map key's type specification "type[(length[.|,scale])][,#key][,fieldName]" as the key
     * column's type; untyped or unknown types are VarChar.
     */
    private FieldType parseKeyType(String spec) {
        int comma = spec.indexOf(',', Math.max(0, spec.indexOf(')')));
        String typeSpec = (comma < 0 ? spec : spec.substring(0, comma)).trim();
        String rest = comma < 0 ? "" : spec.substring(comma + 1).trim();
        int paren = typeSpec.indexOf('(');
        String typeName = (paren < 0 ? typeSpec : typeSpec.substring(0, paren)).trim();
        int length = -1, scale = -1;
        if (paren >= 0 && typeSpec.endsWith(")")) {
            String[] sizes = typeSpec.substring(paren + 1, typeSpec.length() - 1).split("[.,]");
            length = sizes[0].trim().isEmpty() ? -1 : Integer.parseInt(sizes[0].trim());
            scale = sizes.length > 1 ? Integer.parseInt(sizes[1].trim()) : -1;
        }
        boolean key = rest.toLowerCase().startsWith("#key");
        if (key) {
            rest = rest.substring(4).trim();
            rest = rest.startsWith(",") ? rest.substring(1).trim() : rest;
        }
        if (!rest.isEmpty()) {
            keyFieldName = rest;
        }
        DataType dataType = typeName.isEmpty() ? null : RestTypeRegistry.getTypeByName(typeName);
        if (dataType == null) {
            return typeName.equalsIgnoreCase("JSON") ? FieldType.JSON : FieldType.DEFAULT;
        }
        RestType desc = RestTypeRegistry.INSTANCE.getType(dataType.name());
        int defaultScale = desc == null ? 0 : desc.getDefaultScale();
        switch (dataType) {
        case Time:
        case TimeWithTimeZone:
        case Timestamp:
        case TimestampWithTimeZone:
            // For the time types the number in parentheses is the fractional-second scale.
            scale = length < 0 ? defaultScale : length;
            length = dataType.getPrecision() + (scale == 0 ? 0 : scale + 1);
            break;
        default:
            scale = scale < 0 ? defaultScale : scale;
            length = length > 0 ? length : desc == null ? dataType.getPrecision() : desc.getPrecision();
        }
        return new FieldType(dataType, length, scale, key, keyFieldName);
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

    /**
     * The member the field reads: its name.
     */
    public String getSourceName() {
        return sourceName;
    }

    public FieldType getKeyType() {
        return keyType;
    }

    /**
     * The member a map's key column reads: none (null), since the keys are the member names.
     */
    public String getKeySourceName() {
        return null;
    }

    /**
     * The field name (or format) after a map key's type.
     */
    public String getKeyFieldName() {
        return keyFieldName;
    }
}
