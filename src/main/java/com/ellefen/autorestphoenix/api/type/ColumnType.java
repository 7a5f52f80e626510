package com.ellefen.autorestphoenix.api.type;

/**
 * A column type made by a {@link TypeRegistry} from a registered {@link TypeInfo}.
 */
public class ColumnType
{
    protected final TypeInfo info;

    public ColumnType(TypeRegistry<?> registry, TypeInfo info) {
        this.info = info;
    }

    public String getName() {
        return info.getName();
    }

    public int getSqlType() {
        return info.getSqlType();
    }

    public int getPrecision() {
        return (int) Math.min(info.getPrecision(), Integer.MAX_VALUE);
    }

    public DataType getCategory() {
        return info.getDataType();
    }

    public int getDefaultScale() {
        return info.getScale();
    }

    public TypeInfo getTypeInfo() {
        return info;
    }

    /**
     * 0 for the exact numbers and the date and time types; null where no scale applies.
     */
    public Integer getMinScale() {
        DataType dt = info.getDataType();
        return dt.isExactNumber() || dt.isDateTime() ? Integer.valueOf(0) : null;
    }

    /**
     * The precision for DECIMAL and NUMERIC, the registered scale for date and time types, 0 for
     * the other exact numbers; null where no scale applies.
     */
    public Integer getMaxScale() {
        DataType dt = info.getDataType();
        if (dt == DataType.Decimal || dt == DataType.Numeric) {
            return Integer.valueOf(getPrecision());
        }
        if (dt.isDateTime()) {
            return Integer.valueOf(info.getScale());
        }
        return dt.isExactNumber() ? Integer.valueOf(0) : null;
    }

    /**
     * True for the Null data type (a flag column with no value of its own).
     */
    public boolean isNull() {
        return info.getDataType() == DataType.Null;
    }

    public boolean isNumeric() {
        DataType dt = info.getDataType();
        return dt.isExactNumber() || dt.isApproximateNumber();
    }
}
