package com.ellefen.pxrest.scanner;

import com.ellefen.autorestphoenix.api.type.DataType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One field of the scanned rows, merged over every row seen: its name, the type that holds every
 * value seen, sizes, whether it was always present and never null, and for an object, an array
 * or a map its members, items or entries.
 */
public class ScannedNode
{
    private static final String DATE = "\\d{4}-(?:0[1-9]|1[0-2])-(?:0[1-9]|[12]\\d|3[01])";
    private static final String TIME = "(?:[01]\\d|2[0-3]):[0-5]\\d(?::[0-5]\\d(?:\\.(\\d{1,9}))?)?";
    private static final String ZONE = "(Z|[+-](?:[01]\\d|2[0-3]):?[0-5]\\d)?";
    private static final Pattern DATE_VALUE = Pattern.compile(DATE);
    private static final Pattern TIME_VALUE = Pattern.compile(TIME + ZONE);
    private static final Pattern TIMESTAMP_VALUE = Pattern.compile(DATE + "[T ]" + TIME + ZONE);
    private static final Pattern GUID_VALUE = Pattern.compile(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern INTEGER_VALUE = Pattern.compile("-?\\d{1,18}");

    /**
     * Types that hold each other's values, narrowest first.
     */
    private static final List<DataType> NUMBERS = Arrays.asList(DataType.Integer, DataType.BigInt, DataType.Decimal,
        DataType.Double);
    private static final List<DataType> DATES = Arrays.asList(DataType.Date, DataType.Timestamp,
        DataType.TimestampWithTimeZone);
    private static final List<DataType> TIMES = Arrays.asList(DataType.Time, DataType.TimeWithTimeZone);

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
    protected boolean required = true;
    protected String filter;
    protected int filterMode;
    protected String parameterName;

    /**
     * The members of an object by name; the values merged, and the objects among them.
     */
    private final Map<String, ScannedNode> members = new LinkedHashMap<String, ScannedNode>();
    private int values;
    private int objects;

    ScannedNode(String name, ScanOptions options) {
        this.name = name;
        this.options = options;
    }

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
        if (children == null && create) {
            children = new ArrayList<ScannedNode>(1);
            children.add(new ScannedNode("", options));
        }
        return children == null ? null : children.iterator().next();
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

    /**
     * True for the value of a map (its key node is the map's).
     */
    public boolean isMapEntry() {
        return mapEntry;
    }

    public boolean isArray() {
        return array;
    }

    /**
     * True for the item of an array of values (not of objects or arrays).
     */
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
     * The fewest and most items an array had (entries for a map), and how many arrays were seen.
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

    /**
     * The characters of a text (the precision of a decimal); 0 for the other types.
     */
    public int getLength() {
        return length;
    }

    /**
     * The digits after the point of a decimal, or of the seconds of a time or timestamp.
     */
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

    /**
     * True when every object of the parent had the member.
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * The filter specification of a field that stands for a request parameter, else null.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * The operator bits of the filter (1: equality).
     */
    public int getFilterMode() {
        return filterMode;
    }

    /**
     * For a field that stands for a request parameter, the name of that parameter.
     */
    public String getParameterName() {
        return parameterName;
    }

    @Override
    public String toString() {
        return name + '<' + dataType + '>';
    }

    /**
     * Merges one value of the field.
     */
    void add(JsonNode value) {
        values++;
        if (value == null || value.isNull()) {
            nullable = true;
            if (dataType == null) {
                dataType = DataType.Null;
            }
        }
        else if (dataType == DataType.JSON) {
            width = Math.max(width, value.isValueNode() ? value.asText().length() : value.toString().length());
        }
        else if (value.isArray()) {
            addArray(value);
        }
        else if (value.isObject()) {
            addObject(value);
        }
        else if (dataType == DataType.List || dataType == DataType.UDT || dataType == DataType.Map) {
            becomeJson(value);
        }
        else {
            addValue(value);
        }
    }

    private void addArray(JsonNode value) {
        if (dataType != null && dataType != DataType.Null && dataType != DataType.List) {
            becomeJson(value);
            return;
        }
        dataType = DataType.List;
        array = true;
        minSize = depth == 0 ? value.size() : Math.min(minSize, value.size());
        maxSize = Math.max(maxSize, value.size());
        depth++;
        for (JsonNode item : value) {
            getChild(true).add(item);
        }
    }

    /**
     * An object whose member names all look like values (numbers, dates, GUIDs) is a map;
     * other objects are merged member by member.
     */
    private void addObject(JsonNode value) {
        boolean keyed = value.size() > 0;
        for (Iterator<String> names = value.fieldNames(); names.hasNext() && keyed; ) {
            keyed = classify(names.next(), true) != DataType.VarChar;
        }
        if (dataType == null || dataType == DataType.Null) {
            dataType = keyed ? DataType.Map : DataType.UDT;
            map = keyed;
        }
        if (dataType == DataType.Map && (keyed || value.size() == 0)) {
            if (keyNode == null) {
                keyNode = new ScannedNode("", options);
            }
            minSize = objects == 0 ? value.size() : Math.min(minSize, value.size());
            maxSize = Math.max(maxSize, value.size());
            for (Iterator<Map.Entry<String, JsonNode>> entries = value.fields(); entries.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = entries.next();
                keyNode.values++;
                keyNode.width = Math.max(keyNode.width, entry.getKey().length());
                keyNode.dataType = merge(keyNode.dataType, classify(entry.getKey(), true));
                getChild(true).add(entry.getValue());
            }
        }
        else if (dataType == DataType.UDT) {
            for (Iterator<Map.Entry<String, JsonNode>> entries = value.fields(); entries.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = entries.next();
                ScannedNode member = members.get(entry.getKey());
                if (member == null) {
                    member = new ScannedNode(entry.getKey(), options);
                    members.put(entry.getKey(), member);
                }
                member.add(entry.getValue());
            }
        }
        else {
            becomeJson(value);
            return;
        }
        objects++;
    }

    private void addValue(JsonNode value) {
        String text = value.asText();
        width = Math.max(width, text.length());
        DataType type;
        if (value.isBoolean()) {
            type = DataType.Boolean;
        }
        else if (value.isIntegralNumber()) {
            type = value.canConvertToInt() ? DataType.Integer : value.canConvertToLong() ? DataType.BigInt : DataType.Decimal;
            length = Math.max(length, text.replace("-", "").length());
        }
        else if (value.isNumber()) {
            type = DataType.Double;
        }
        else {
            type = classify(text, false);
        }
        dataType = merge(dataType, type);
    }

    /**
     * The type of a text: GUID, timestamp, date or time when it is written as one, else VarChar.
     * A key is also an integer when it is written as one.
     */
    private DataType classify(String text, boolean key) {
        if (key && INTEGER_VALUE.matcher(text).matches()) {
            return text.length() > 9 ? DataType.BigInt : DataType.Integer;
        }
        if (GUID_VALUE.matcher(text).matches()) {
            return DataType.GUID;
        }
        if (DATE_VALUE.matcher(text).matches()) {
            return DataType.Date;
        }
        boolean timestamp = true;
        Matcher m = TIMESTAMP_VALUE.matcher(text);
        if (!m.matches()) {
            timestamp = false;
            m = TIME_VALUE.matcher(text);
            if (!m.matches()) {
                return DataType.VarChar;
            }
        }
        if (!key && m.group(1) != null) {
            scale = Math.max(scale, m.group(1).length());
        }
        boolean zoned = m.group(2) != null && (options == null || options.zoneTypes);
        if (timestamp) {
            return zoned ? DataType.TimestampWithTimeZone : DataType.Timestamp;
        }
        return zoned ? DataType.TimeWithTimeZone : DataType.Time;
    }

    /**
     * The type that holds the values of both: the wider number, date or time, else VarChar.
     */
    private static DataType merge(DataType seen, DataType type) {
        if (seen == null || seen == DataType.Null || seen == type) {
            return type;
        }
        for (List<DataType> family : Arrays.asList(NUMBERS, DATES, TIMES)) {
            if (family.contains(seen) && family.contains(type)) {
                return family.get(Math.max(family.indexOf(seen), family.indexOf(type)));
            }
        }
        return DataType.VarChar;
    }

    /**
     * Values of different structure (an object and an array, a value and an object) are kept as
     * JSON text.
     */
    private void becomeJson(JsonNode value) {
        dataType = DataType.JSON;
        children = null;
        keyNode = null;
        members.clear();
        map = false;
        array = false;
        width = Math.max(width, value.toString().length());
    }

    /**
     * Completes the node once every row is merged: the members' presence, the items' and
     * entries' kinds, and the lengths; texts wider than MaxVarcharSize become LongVarChar.
     */
    void finish() {
        if (dataType == null) {
            dataType = DataType.Null;
        }
        switch (dataType) {
        case UDT:
            for (ScannedNode member : members.values()) {
                member.required = member.values == objects;
                member.finish();
            }
            children = members.isEmpty() ? null : new ArrayList<ScannedNode>(members.values());
            break;
        case List:
            if (getChild(false) != null) {
                getChild(false).finish();
                getChild(false).arrayItem = getChild(false).dataType.isSimple();
            }
            break;
        case Map:
            keyNode.finish();
            if (getChild(false) != null) {
                getChild(false).finish();
                getChild(false).mapEntry = true;
                getChild(false).keyNode = keyNode;
            }
            break;
        case VarChar:
            if (options != null && width > options.minClobLength) {
                dataType = DataType.LongVarChar;
            }
            length = width;
            scale = 0;
            break;
        case GUID:
        case JSON:
            length = width;
            scale = 0;
            break;
        case Decimal:
            break;
        default:
            length = 0;
            if (!DATES.contains(dataType) && !TIMES.contains(dataType)) {
                scale = 0;
            }
        }
    }

    /**
     * Marks the member as the field of an equality request parameter (a parameter of the sampled
     * address), adding it when the rows do not have it. Only values can stand for parameters.
     */
    void addParameter(String parameter, String value) {
        if (dataType != DataType.UDT) {
            return;
        }
        ScannedNode member = members.get(parameter);
        if (member == null) {
            member = new ScannedNode(parameter, options);
            member.add(new TextNode(value));
            member.finish();
            member.required = false;
            members.put(parameter, member);
            children = new ArrayList<ScannedNode>(members.values());
        }
        if (member.dataType.isSimple()) {
            member.filter = "#eq";
            member.filterMode = 1;
            member.parameterName = parameter;
        }
    }
}
