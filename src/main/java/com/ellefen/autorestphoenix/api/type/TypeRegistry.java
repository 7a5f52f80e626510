package com.ellefen.autorestphoenix.api.type;

import com.ellefen.autorestphoenix.api.Connection2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The column types of a driver. A subclass registers each type with one of the add methods
 * (index, name, literal prefix and suffix, sizes, create parameters; null literals and create
 * parameters take the data type's standard ones) and makes the column type objects in
 * {@link #createType}. Names are looked up in any case.
 */
public abstract class TypeRegistry<T extends ColumnType>
{
    private final List<T> types = new ArrayList<T>();
    private final Map<String, T> byName = new TreeMap<String, T>(String.CASE_INSENSITIVE_ORDER);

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
        return new DataTypeList(types);
    }

    protected void addBigInt(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.BigInt, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addBinary(int index, String name, String prefix, String suffix, long maxLength, String createParams) {
        add(index, name, DataType.Binary, prefix, suffix, null, maxLength, 0, createParams);
    }

    protected void addBit(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.Bit, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addBoolean(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.Boolean, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addChar(int index, String name, String prefix, String suffix, TextEncoding encoding, long maxLength, String createParams) {
        add(index, name, DataType.Char, prefix, suffix, encoding, maxLength, 0, createParams);
    }

    protected void addDate(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.Date, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addDecimal(int index, String name, String prefix, String suffix, long maxPrecision, int scale, String createParams) {
        add(index, name, DataType.Decimal, prefix, suffix, null, maxPrecision, scale, createParams);
    }

    protected void addDouble(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.Double, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addFloat(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.Float, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addGuid(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.GUID, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addInteger(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.Integer, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addLongVarBinary(int index, String name, String prefix, String suffix, long maxLength, String createParams) {
        add(index, name, DataType.LongVarBinary, prefix, suffix, null, maxLength, 0, createParams);
    }

    protected void addLongVarChar(int index, String name, String prefix, String suffix, TextEncoding encoding, long maxLength, String createParams) {
        add(index, name, DataType.LongVarChar, prefix, suffix, encoding, maxLength, 0, createParams);
    }

    protected void addNVarChar(int index, String name, String prefix, String suffix, TextEncoding encoding, long maxLength, String createParams) {
        add(index, name, DataType.NVarChar, prefix, suffix, encoding, maxLength, 0, createParams);
    }

    protected void addSmallInt(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.SmallInt, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addTime(int index, String name, String prefix, String suffix, int scale, String createParams) {
        add(index, name, DataType.Time, prefix, suffix, null, 0, scale, createParams);
    }

    protected void addTimestamp(int index, String name, String prefix, String suffix, int scale, String createParams) {
        add(index, name, DataType.Timestamp, prefix, suffix, null, 0, scale, createParams);
    }

    protected void addTinyInt(int index, String name, String prefix, String suffix, String createParams) {
        add(index, name, DataType.TinyInt, prefix, suffix, null, 0, 0, createParams);
    }

    protected void addVarBinary(int index, String name, String prefix, String suffix, long maxLength, String createParams) {
        add(index, name, DataType.VarBinary, prefix, suffix, null, maxLength, 0, createParams);
    }

    protected void addVarChar(int index, String name, String prefix, String suffix, TextEncoding encoding, long maxLength, String createParams) {
        add(index, name, DataType.VarChar, prefix, suffix, encoding, maxLength, 0, createParams);
    }

    private void add(int index, String name, DataType dataType, String prefix, String suffix, TextEncoding encoding,
                     long precision, int scale, String createParams) {
        T type = createType(new TypeInfo(index, name, dataType, prefix, suffix, encoding, precision, scale, createParams));
        types.add(type);
        byName.put(name, type);
    }
}
