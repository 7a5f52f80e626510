package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.ColumnDefinition;
import com.ellefen.autorestphoenix.api.ColumnInfo;
import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.type.ColumnType;
import com.ellefen.autorestphoenix.api.type.DataType;
import com.ellefen.autorestphoenix.api.type.TypeInfo;

import java.util.Map;
import java.util.regex.Pattern;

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
    protected long position;
    protected int order;

    protected TypeInfo typeInfo;

    protected long fixedLength;
    protected long maxLength;

    private ColumnType type;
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

    public MetadataColumn(MetadataTable table, String name) {
        this.table = table;
        setName(name);
    }

    /**
     * A column of the named type ("VarChar", "integer", "JSON", ... in any case).
     */
    public MetadataColumn(MetadataTable table, String name, String typeName, long length, int scale) {
        this(table, name);
        this.position = length;
        this.order = scale;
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
        this.position = src.position;
        this.order = src.order;
        this.typeInfo = src.typeInfo;
        this.fixedLength = src.fixedLength;
        this.maxLength = src.maxLength;
        this.type = src.type;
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
        throw new UnsupportedOperationException("ADAPTER-PART-A");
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
        return order;
    }

    public boolean isJson() {
        return typeInfo != null && typeInfo.isJson();
    }

    public void setLimits(long length, long limit, int scale) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * Called when the catalog is bound to a connection: settles the type the connection gives.
     */
    protected void initFromSource(Connection2 connection) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIdAssigned(boolean idAssigned) {
        this.idAssigned = idAssigned;
    }

    public void setSingleKey(boolean singleKey) {
        this.singleKey = singleKey;
    }

    public int getFlags() {
        return flags;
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
        case 21:
            return (flags & 1) != 0;
        case 26:
            return (flags & 2) != 0;
        case 22:
            return (flags & 4) != 0;
        case 23:
            return (flags & 8) != 0;
        case 25:
            return (flags & 16) != 0;
        case 24:
            return (flags & 32) != 0;
        case 30:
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
     * False for a column a scan may not fill in place.
     */
    public boolean isUsable() {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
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
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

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
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    @Override
    public boolean isRetained() {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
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
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    public boolean isEquivalent(MetadataElement that) {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * Writes the column's attributes on the current element.
     */
    protected void writeXml(XMLStreamWriter stream) throws XMLStreamException {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }

    /**
     * Reads the column's attributes from the current element.
     */
    protected void readXml(XMLStreamReader stream) throws XMLStreamException {
        throw new UnsupportedOperationException("ADAPTER-PART-A");
    }
}
