package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.ColumnDefinition;
import com.ellefen.autorestphoenix.api.ColumnInfo;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.ErrorFactory;
import com.ellefen.autorestphoenix.api.TableNode;
import com.ellefen.autorestphoenix.api.query.Predicate;
import com.ellefen.autorestphoenix.api.type.ColumnType;
import com.ellefen.autorestphoenix.api.type.DataType;
import com.ellefen.autorestphoenix.api.type.TypeInfo;
import com.ellefen.autorestphoenix.api.type.TypeRegistry;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A column of a table: its type and sizes, key position, default value, the header, virtual and
 * mandatory switches, the filter operators it accepts and the names they are sent under.
 */
public class MetadataColumn extends MetadataElement implements ColumnDefinition, ColumnInfo, ColumnMeta
{
    /**
     * The value the column has when no filter gives one; null when none.
     */
    protected String defaultValue;

    /**
     * Operator bits (eq 1, ne 2, ge 4, gt 8, le 16, lt 32, in 128) and 0x40 for a key candidate.
     */
    protected int flags;

    /**
     * The name the column is sent and read under: its source name, else its name.
     */
    protected String value;

    protected MetadataTable table;

    /**
     * The declared length (or precision) and scale.
     */
    protected long declaredLength;
    protected int scaleValue;

    protected TypeInfo typeInfo;

    protected long fixedLength;
    protected long maxLength;

    private ColumnType type;
    private boolean json;
    private int index = -1;
    private boolean idAssigned;
    private boolean singleKey;
    private boolean nullable = true;
    private boolean optional;
    private boolean virtual;
    private boolean mandatory;
    private boolean header;
    private boolean computed;
    private String expression;
    private Pattern extractPattern;
    private String keyFieldName;
    private String label;
    private String filter;
    private int filterMode;
    private Attribute parameter;

    /**
     * A column of the default type, VarChar, until a type is set.
     */
    public MetadataColumn(MetadataTable table, String name) {
        this.table = table;
        setName(name);
        setType(DataType.VarChar.name(), 0, 0);
    }

    /**
     * A column of the named type ("VarChar", "integer", "JSON", ... in any case).
     */
    public MetadataColumn(MetadataTable table, String name, String typeName, long length, int scale) {
        this.table = table;
        setName(name);
        setType(typeName, (int) Math.min(length, Integer.MAX_VALUE), scale);
    }

    /**
     * A copy of the source column for another table.
     */
    protected MetadataColumn(MetadataTable table, MetadataColumn src) {
        this.table = table;
        this.name = src.name;
        this.typeName = src.typeName;
        this.sourceName = src.sourceName;
        this.kind = src.kind;
        this.hidden = src.hidden;
        this.defaultValue = src.defaultValue;
        this.flags = src.flags;
        this.value = src.value;
        this.declaredLength = src.declaredLength;
        this.scaleValue = src.scaleValue;
        this.typeInfo = src.typeInfo;
        this.fixedLength = src.fixedLength;
        this.maxLength = src.maxLength;
        this.type = src.type;
        this.json = src.json;
        this.index = src.index;
        this.idAssigned = src.idAssigned;
        this.singleKey = src.singleKey;
        this.nullable = src.nullable;
        this.optional = src.optional;
        this.virtual = src.virtual;
        this.mandatory = src.mandatory;
        this.header = src.header;
        this.computed = src.computed;
        this.expression = src.expression;
        this.extractPattern = src.extractPattern;
        this.keyFieldName = src.keyFieldName;
        this.label = src.label;
        this.filter = src.filter;
        this.filterMode = src.filterMode;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        if (sourceName == null) {
            value = name;
        }
    }

    @Override
    public void setSourceName(String sourceName) {
        super.setSourceName(sourceName);
        value = sourceName == null ? name : sourceName;
    }

    @Override
    public boolean isColumn() {
        return true;
    }

    /**
     * Sets the type by name; the length and scale are kept within the type's limits.
     */
    public void setType(String typeName, int length, int scale) {
        ColumnType found = findType(typeName);
        type = found;
        typeInfo = found.getTypeInfo();
        json = typeInfo.isJson();
        declaredLength = length;
        Integer min = found.getMinScale();
        Integer max = found.getMaxScale();
        int s = max == null ? 0 : Math.max(Math.min(scale, max), min == null ? 0 : min);
        long limit = typeLimit();
        if (length <= 0 && limit == 0) {
            // A date or time text: the standard width, with a dot and the fraction digits
            DataType dt = typeInfo.getDataType();
            limit = dt.getPrecision() + (s > 0 ? s + 1 : 0);
        }
        setLimits(length, limit, s);
    }

    /**
     * The registered type of that name in any case; a data type the registry lacks takes its
     * nearest registered one (Numeric as Decimal, Real as Double, Clob and Blob as the long types,
     * the zone types as Time and Timestamp).
     *
     * @throws com.ellefen.autorestphoenix.api.PhoenixException 9800 for an unknown type
     */
    private ColumnType findType(String typeName) {
        TypeRegistry<?> registry = getRegistry();
        ColumnType found = registry.getType(typeName);
        for (int i = 0; found == null && i < DataType.values().length; i++) {
            DataType dt = DataType.values()[i];
            if (dt.name().equalsIgnoreCase(typeName)) {
                found = registry.getType(nearestType(dt).name());
            }
        }
        if (found == null) {
            throw ErrorFactory.create(9800, typeName, getName());
        }
        return found;
    }

    private static DataType nearestType(DataType dt) {
        switch (dt) {
        case Numeric:
            return DataType.Decimal;
        case Real:
            return DataType.Double;
        case Clob:
            return DataType.LongVarChar;
        case Blob:
            return DataType.LongVarBinary;
        case TimeWithTimeZone:
            return DataType.Time;
        case TimestampWithTimeZone:
            return DataType.Timestamp;
        case VarCharIgnoreCase:
            return DataType.VarChar;
        case Position:
            return DataType.Integer;
        default:
            return dt;
        }
    }

    private TypeRegistry<?> getRegistry() {
        return ((TableNode) table.getRoot()).getDriver().getTypeRegistry();
    }

    /**
     * The largest length the type takes; 0 for the date and time types, whose length follows the
     * scale.
     */
    private long typeLimit() {
        switch (typeInfo.getDataType()) {
        case Date:
        case Time:
        case Timestamp:
            return 0;
        default:
            return typeInfo.getPrecision();
        }
    }

    public ColumnType getType() {
        return type;
    }

    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    @Override
    public DataType getDataType() {
        return typeInfo == null ? null : typeInfo.getDataType();
    }

    public long getMaxLength() {
        return maxLength;
    }

    public int getNumericPrecision() {
        return (int) Math.min(maxLength, Integer.MAX_VALUE);
    }

    public int getScaleValue() {
        return scaleValue;
    }

    /**
     * True for a column declared JSON, also when the connection shows its values as another text
     * type.
     */
    public boolean isJson() {
        return json;
    }

    /**
     * Sets the length (the limit when it is not positive or exceeds a positive limit) and the
     * scale.
     */
    public void setLimits(long length, long limit, int scale) {
        maxLength = length <= 0 || (limit > 0 && length > limit) ? limit : length;
        fixedLength = typeInfo != null && typeInfo.getKind() == TypeInfo.FIXED_LENGTH ? maxLength : 0;
        scaleValue = scale;
    }

    /**
     * Called when the catalog is bound to a connection: settles the type the connection gives.
     * A JSON column takes the connection's type for JSON values, and the column's limits become
     * the type's.
     */
    protected void initFromSource(Connection2 connection) {
        if (json) {
            ColumnType resolved = getRegistry().resolveType(connection);
            if (resolved != null) {
                type = resolved;
                typeInfo = resolved.getTypeInfo();
            }
        }
        long limit = typeLimit();
        if (limit > 0) {
            maxLength = limit;
            fixedLength = typeInfo.getKind() == TypeInfo.FIXED_LENGTH ? limit : 0;
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * True for a key column the adapter took because the table declares no key.
     */
    public boolean isIdAssigned() {
        return idAssigned;
    }

    public void setIdAssigned(boolean idAssigned) {
        this.idAssigned = idAssigned;
    }

    public void setSingleKey(boolean singleKey) {
        this.singleKey = singleKey;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFilterFlags() {
        return flags;
    }

    /**
     * True when the operator of that tag (21 eq ... 30 in) is enabled on the column.
     */
    public boolean hasTag(int tag) {
        switch (tag) {
        case Predicate.EQUAL:
            return (flags & 1) != 0;
        case Predicate.NOT_EQUAL:
            return (flags & 2) != 0;
        case Predicate.GREATER_EQUAL:
            return (flags & 4) != 0;
        case Predicate.GREATER:
            return (flags & 8) != 0;
        case Predicate.LESS_EQUAL:
            return (flags & 16) != 0;
        case Predicate.LESS:
            return (flags & 32) != 0;
        case Predicate.IN:
            return (flags & 128) != 0;
        default:
            return false;
        }
    }

    /**
     * The column's query key, made once.
     */
    public Attribute getParameter() {
        if (parameter == null) {
            parameter = new Attribute(this);
        }
        return parameter;
    }

    /**
     * False for a column a scan may not fill in place: a hidden, virtual or computed column, or
     * the key column of a map.
     */
    public boolean isUsable() {
        return !isHidden() && !isVirtual() && !isComputed() && !isForeignKey();
    }

    public boolean isComputed() {
        return computed;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getAlias() {
        return label;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    /**
     * @throws java.util.regex.PatternSyntaxException for a malformed pattern
     */
    public void setExtractPattern(String pattern) {
        this.extractPattern = pattern == null ? null : Pattern.compile(pattern);
    }

    public Pattern getExtractPattern() {
        return extractPattern;
    }

    /**
     * The name of the parent's key field this column holds, or the date and time format.
     */
    public String getFormat() {
        return keyFieldName;
    }

    public void setKeyFieldName(String keyFieldName) {
        this.keyFieldName = keyFieldName;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    /**
     * Reads a filter specification ("#eq,#in", ...) into the operators the column accepts.
     */
    public void parseFilterSpec(String filter) {
        for (String term : filter.split(",")) {
            String op = term.trim().toLowerCase();
            if (op.startsWith("#")) {
                op = op.substring(1);
            }
            for (int i = 0; i < FILTER_NAMES.length; i++) {
                if (FILTER_NAMES[i].equals(op) || FILTER_SYMBOLS[i].equals(op)) {
                    flags |= FILTER_BITS[i];
                }
            }
        }
    }

    private static final String[] FILTER_NAMES = { "eq", "ne", "ge", "gt", "le", "lt", "in" };
    private static final String[] FILTER_SYMBOLS = { "=", "<>", ">=", ">", "<=", "<", "in" };
    private static final int[] FILTER_BITS = { 1, 2, 4, 8, 16, 32, 128 };

    public boolean isList() {
        return kind == MetadataKind.LIST;
    }

    /**
     * For an array column, the column of its elements; null otherwise.
     */
    public MetadataColumn getElement() {
        return null;
    }

    @Override
    public boolean isPrimaryKey() {
        return index >= 0;
    }

    @Override
    public boolean isSequence() {
        return getDataType() == DataType.Position;
    }

    @Override
    public boolean isForeignKey() {
        return table instanceof ComplexColumn && ((ComplexColumn) table).getKind() == MetadataKind.MAP
            && table.getChildren().indexOf(this) == 0;
    }

    /**
     * True for a column whose value goes into the request (a key or path parameter, an "#eq"
     * filter), bit 1 of the flags.
     */
    @Override
    public boolean isRetained() {
        return (flags & 1) != 0;
    }

    /**
     * Two maps are equal when both are null or empty, or hold the same entries.
     */
    protected static boolean mapsEqual(Map<String, String> a, Map<String, String> b) {
        boolean emptyA = a == null || a.isEmpty();
        boolean emptyB = b == null || b.isEmpty();
        return emptyA || emptyB ? emptyA == emptyB : a.equals(b);
    }

    protected MetadataColumn copyWith(Map<MetadataItem, String> changes, boolean isVetted, int version) {
        return copyAndApply(new MetadataColumn(table, this), changes, isVetted, version);
    }

    /**
     * Applies the changes to the copy and returns it.
     */
    protected MetadataColumn copyAndApply(MetadataColumn copy, Map<MetadataItem, String> changes, boolean isVetted, int version) {
        for (Map.Entry<MetadataItem, String> change : changes.entrySet()) {
            switch (change.getKey()) {
            case NAME:
                copy.setName(change.getValue());
                break;
            case TYPE:
                copy.setType(change.getValue(), (int) copy.declaredLength, copy.scaleValue);
                break;
            case NULLABLE:
                copy.setNullable(Boolean.parseBoolean(change.getValue()));
                break;
            case DEFAULT:
                copy.setDefaultValue(change.getValue());
                break;
            }
        }
        return copy;
    }

    /**
     * True for a column of the same name, source, type, sizes, key position, flags and settings.
     */
    public boolean isEquivalent(MetadataElement that) {
        if (!(that instanceof MetadataColumn)) {
            return false;
        }
        MetadataColumn other = (MetadataColumn) that;
        return Objects.equals(name, other.name) && Objects.equals(value, other.value) && kind == other.kind
            && type == other.type && maxLength == other.maxLength && scaleValue == other.scaleValue
            && nullable == other.nullable && index == other.index && flags == other.flags
            && virtual == other.virtual && mandatory == other.mandatory && header == other.header
            && Objects.equals(defaultValue, other.defaultValue) && Objects.equals(keyFieldName, other.keyFieldName);
    }

    /**
     * Writes the column's attributes on the current element.
     */
    protected void writeXml(XMLStreamWriter stream) throws XMLStreamException {
        stream.writeAttribute("name", name);
        writeOptional(stream, "typeName", typeName);
        writeOptional(stream, "source", sourceName);
        stream.writeAttribute("type", type.getName());
        stream.writeAttribute(typeInfo.getKind() != 0 ? "length" : "precision", Long.toString(maxLength));
        stream.writeAttribute("scale", Integer.toString(scaleValue));
        if (!nullable) {
            stream.writeAttribute("nullable", "false");
        }
        if (index >= 0) {
            stream.writeAttribute("index", Integer.toString(index));
            writeOptional(stream, "assigned", idAssigned ? "true" : null);
        }
        if (flags != 0) {
            stream.writeAttribute("flags", Integer.toString(flags));
        }
        writeOptional(stream, "default", defaultValue);
        writeOptional(stream, "format", keyFieldName);
        writeOptional(stream, "label", label);
        writeOptional(stream, "extract", extractPattern == null ? null : extractPattern.pattern());
        writeOptional(stream, "virtual", virtual ? "true" : null);
        writeOptional(stream, "mandatory", mandatory ? "true" : null);
        writeOptional(stream, "header", header ? "true" : null);
    }

    private static void writeOptional(XMLStreamWriter stream, String name, String value) throws XMLStreamException {
        if (value != null) {
            stream.writeAttribute(name, value);
        }
    }

    /**
     * Reads the column's attributes from the current element.
     */
    protected void readXml(XMLStreamReader stream) throws XMLStreamException {
        setName(stream.getAttributeValue(null, "name"));
        typeName = stream.getAttributeValue(null, "typeName");
        String source = stream.getAttributeValue(null, "source");
        if (source != null) {
            setSourceName(source);
        }
        int length = readIntAttribute(stream, null, "length", readIntAttribute(stream, null, "precision", 0));
        setType(stream.getAttributeValue(null, "type"), length, readIntAttribute(stream, null, "scale", 0));
        nullable = !"false".equals(stream.getAttributeValue(null, "nullable"));
        index = readIntAttribute(stream, null, "index", -1);
        idAssigned = stream.getAttributeValue(null, "assigned") != null;
        flags = readIntAttribute(stream, null, "flags", 0);
        defaultValue = stream.getAttributeValue(null, "default");
        keyFieldName = stream.getAttributeValue(null, "format");
        label = stream.getAttributeValue(null, "label");
        setExtractPattern(stream.getAttributeValue(null, "extract"));
        virtual = stream.getAttributeValue(null, "virtual") != null;
        mandatory = stream.getAttributeValue(null, "mandatory") != null;
        header = stream.getAttributeValue(null, "header") != null;
    }

    /**
     * The attribute as an int, or the default when it is absent or empty.
     */
    protected int readIntAttribute(XMLStreamReader reader, String namespace, String name, int dflt) {
        String text = reader.getAttributeValue(namespace, name);
        return text == null || text.isEmpty() ? dflt : Integer.parseInt(text);
    }

    /**
     * Writes the members of a table or complex column as "column" and "collection" elements, a
     * collection's members nested in its element.
     */
    public static void writeElements(XMLStreamWriter stream, MetadataTable parent) throws XMLStreamException {
        for (MetadataColumn column : parent.getColumns()) {
            stream.writeStartElement(column.isContainer() ? "collection" : "column");
            column.writeXml(stream);
            if (column.isContainer()) {
                writeElements(stream, (MetadataTable) column);
            }
            stream.writeEndElement();
        }
    }

    /**
     * Reads the member elements {@link #writeElements} wrote, up to the end of the current
     * element, into the parent, making them through the table.
     */
    public static void readElements(XMLStreamReader stream, TableNode table, MetadataTable parent) throws XMLStreamException {
        while (stream.nextTag() == XMLStreamConstants.START_ELEMENT) {
            MetadataColumn column;
            if ("collection".equals(stream.getLocalName())) {
                String size = stream.getAttributeValue(null, "size");
                column = table.createCollection(parent, MetadataKind.valueOf(stream.getAttributeValue(null, "kind")),
                    size == null ? 0 : Integer.parseInt(size));
            } else {
                column = table.createColumn(parent, stream.getAttributeValue(null, "name"));
            }
            column.readXml(stream);
            parent.addColumn(column);
            if (column.isContainer()) {
                readElements(stream, table, (MetadataTable) column);
            } else {
                stream.nextTag();
            }
        }
    }

    /**
     * Binds every member of the table or complex column to the connection.
     */
    public static void bind(MetadataTable parent, Connection2 connection) {
        for (MetadataColumn column : parent.getColumns()) {
            column.initFromSource(connection);
            if (column.isContainer()) {
                bind((MetadataTable) column, connection);
            }
        }
    }
}
