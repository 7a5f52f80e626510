/*
 * Keeps a driver's column types in two views, a list in registration order and a case-insensitive
 * name map, and add fills both together. Each typed add method fixes the DataType and passes its
 * size and scale, or 0 where it takes none. It then builds a TypeInfo and hands it to the
 * subclass's createType. Name lookups read the map. Lookup by SQL code and getDataTypes read the
 * list, so registration order decides which type wins when several share a code.
 */
package com.ellefen.autorestphoenix.api.type;

import com.ellefen.autorestphoenix.api.Connection2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The column types of a driver. A subclass registers each type with one of the add methods
 * (index, name, literal prefix and suffix, sizes, create parameters; null literals and create
 * parameters take the data type's standard ones; the index and text encoding are not kept) and
 * makes the column type objects in {@link #createType}. Names are looked up in any case.
 */
public abstract class TypeRegistry<T extends ColumnType>
{
    /**
     * Registration order; it may hold two types of the same name, because only the map replaces
     * them.
     */
    private final List<T> types = new ArrayList<T>();
    /**
     * Registering a name again in any case replaces the entry here. For example, adding "text"
     * after "TEXT" makes getType("TEXT") return the later type.
     */
    private final Map<String, T> byName = new TreeMap<String, T>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Called once per registration, from add, before the type is stored; what it returns is what
     * every lookup hands back.
     */
    public abstract T createType(TypeInfo info);

    /**
     * The type the connection gives JSON values.
     */
    public abstract T resolveType(Connection2 connection);

    /**
     * The type of that name, or null.
     */
    public T getType(String name) {
        return byName.get(name);
    }

    /**
     * The definition of the type of that name, or null.
     */
    public TypeInfo getDefinition(String name) {
        T type = byName.get(name);
        return type == null ? null : type.getTypeInfo();
    }

    /**
     * The first registered type with that SQL type code that is not a JSON type, else the first
     * JSON type with it, else null.
     */
    public T getTypeByCode(int sqlType) {
        // Holds the first JSON match as a fallback. A non-JSON type with the same code returns at
        // once even if it was registered later: a JSON type at code 12 followed by a VARCHAR at 12
        // yields the VARCHAR.
        T json = null;
        for (T type : types) {
            if (type.getSqlType() == sqlType) {
                if (!type.getTypeInfo().isJson()) {
                    return type;
                }
                if (json == null) {
                    json = type;
                }
            }
        }
        return json;
    }

    public DataTypeList getDataTypes() {
        // A new copy on each call, so the result does not change as more types are added.
        return new DataTypeList(types);
    }

    protected void addBigInt(int index, String name, String prefix, String suffix, String createParams) {
        // Precision 0 makes TypeInfo use the data type's standard precision, 19 for BigInt.
        add(name, DataType.BigInt, prefix, suffix, 0, 0, createParams);
    }

    protected void addBinary(int index, String name, String prefix, String suffix, long maxLength, String createParams) {
        // maxLength becomes the precision; a value of 0 or less falls back to Binary's standard
        // precision of 0.
        add(name, DataType.Binary, prefix, suffix, maxLength, 0, createParams);
    }

    protected void addBit(int index, String name, String prefix, String suffix, String createParams) {
        add(name, DataType.Bit, prefix, suffix, 0, 0, createParams);
    }

    protected void addBoolean(int index, String name, String prefix, String suffix, String createParams) {
        add(name, DataType.Boolean, prefix, suffix, 0, 0, createParams);
    }

    protected void addChar(int index, String name, String prefix, String suffix, TextEncoding encoding, long maxLength, String createParams) {
        // The encoding is accepted but not passed on, so every text type is treated alike here.
        add(name, DataType.Char, prefix, suffix, maxLength, 0, createParams);
    }

    protected void addDate(int index, String name, String prefix, String suffix, String createParams) {
        add(name, DataType.Date, prefix, suffix, 0, 0, createParams);
    }

    protected void addDecimal(int index, String name, String prefix, String suffix, long maxPrecision, int scale, String createParams) {
        // TypeInfo keeps maxPrecision when it is positive, else Decimal's standard 0.
        // ColumnType.getMaxScale then reports that precision as the maximum scale.
        add(name, DataType.Decimal, prefix, suffix, maxPrecision, scale, createParams);
    }

    protected void addDouble(int index, String name, String prefix, String suffix, String createParams) {
        add(name, DataType.Double, prefix, suffix, 0, 0, createParams);
    }

    protected void addFloat(int index, String name, String prefix, String suffix, String createParams) {
        add(name, DataType.Float, prefix, suffix, 0, 0, createParams);
    }

    protected void addGuid(int index, String name, String prefix, String suffix, String createParams) {
        add(name, DataType.GUID, prefix, suffix, 0, 0, createParams);
    }

    protected void addInteger(int index, String name, String prefix, String suffix, String createParams) {
        add(name, DataType.Integer, prefix, suffix, 0, 0, createParams);
    }

    protected void addLongVarBinary(int index, String name, String prefix, String suffix, long maxLength, String createParams) {
        add(name, DataType.LongVarBinary, prefix, suffix, maxLength, 0, createParams);
    }

    protected void addLongVarChar(int index, String name, String prefix, String suffix, TextEncoding encoding, long maxLength, String createParams) {
        add(name, DataType.LongVarChar, prefix, suffix, maxLength, 0, createParams);
    }

    protected void addNVarChar(int index, String name, String prefix, String suffix, TextEncoding encoding, long maxLength, String createParams) {
        add(name, DataType.NVarChar, prefix, suffix, maxLength, 0, createParams);
    }

    protected void addSmallInt(int index, String name, String prefix, String suffix, String createParams) {
        add(name, DataType.SmallInt, prefix, suffix, 0, 0, createParams);
    }

    protected void addTime(int index, String name, String prefix, String suffix, int scale, String createParams) {
        // The scale widens the default precision: Time is 8 wide, and scale 3 gives 8 + 3 + 1 = 12
        // for the dot and fraction digits.
        add(name, DataType.Time, prefix, suffix, 0, scale, createParams);
    }

    protected void addTimestamp(int index, String name, String prefix, String suffix, int scale, String createParams) {
        // With scale 6 the precision becomes 19 + 6 + 1 = 26; with scale 0 it stays 19.
        add(name, DataType.Timestamp, prefix, suffix, 0, scale, createParams);
    }

    protected void addTinyInt(int index, String name, String prefix, String suffix, String createParams) {
        add(name, DataType.TinyInt, prefix, suffix, 0, 0, createParams);
    }

    protected void addVarBinary(int index, String name, String prefix, String suffix, long maxLength, String createParams) {
        add(name, DataType.VarBinary, prefix, suffix, maxLength, 0, createParams);
    }

    protected void addVarChar(int index, String name, String prefix, String suffix, TextEncoding encoding, long maxLength, String createParams) {
        add(name, DataType.VarChar, prefix, suffix, maxLength, 0, createParams);
    }

    private void add(String name, DataType dataType, String prefix, String suffix, long precision, int scale,
                     String createParams) {
        // The TypeInfo constructor fills in null literals and create parameters before createType
        // sees the definition.
        T type = createType(new TypeInfo(name, dataType, prefix, suffix, precision, scale, createParams));
        // A duplicate name stays in the list, and so in getDataTypes and getTypeByCode, while the
        // map keeps only the newest.
        types.add(type);
        byName.put(name, type);
    }
}
