package com.ellefen.autorestphoenix.api.metadata;

import com.ellefen.autorestphoenix.api.type.ColumnType;
import com.ellefen.autorestphoenix.api.type.DataType;
import com.ellefen.autorestphoenix.api.type.DataTypeList;

import java.sql.DatabaseMetaData;

/**
 * The columns of DatabaseMetaData.getTypeInfo for each type of a list, by row (the position in
 * the list). A column that does not apply to a type is null.
 */
public class TypeInfoMetaData
{
    private final DataTypeList types;

    public TypeInfoMetaData(DataTypeList types) {
        this.types = types;
    }

    public Object getLiteralPrefix(int row) {
        return types.get(row).getTypeInfo().getLiteralPrefix();
    }

    public Object getLiteralSuffix(int row) {
        return types.get(row).getTypeInfo().getLiteralSuffix();
    }

    public Object getCreateParams(int row) {
        return types.get(row).getTypeInfo().getCreateParams();
    }

    public Object getNullable(int row) {
        return Integer.valueOf(DatabaseMetaData.typeNullable);
    }

    public Object getCaseSensitive(int row) {
        DataType dt = types.get(row).getCategory();
        return Boolean.valueOf(dt.isCharacter() && dt != DataType.GUID && dt != DataType.VarCharIgnoreCase);
    }

    /**
     * LOBs cannot be compared; every other type can be used in any WHERE term.
     */
    public Object getSearchable(int row) {
        DataType dt = types.get(row).getCategory();
        return Integer.valueOf(dt == DataType.Blob || dt == DataType.Clob
                ? DatabaseMetaData.typePredNone : DatabaseMetaData.typeSearchable);
    }

    public Object getUnsignedAttribute(int row) {
        return isNumber(row) ? Boolean.FALSE : null;
    }

    public Object getFixedPrecScale(int row) {
        return Boolean.FALSE;
    }

    public Object getAutoIncrement(int row) {
        return isNumber(row) ? Boolean.FALSE : null;
    }

    public Object getLocalTypeName(int row) {
        return types.get(row).getName();
    }

    public Object getMinimumScale(int row) {
        return types.get(row).getMinScale();
    }

    public Object getMaximumScale(int row) {
        return types.get(row).getMaxScale();
    }

    /**
     * 10 for decimal numbers, 2 for floating point ones.
     */
    public Object getNumPrecRadix(int row) {
        if (!isNumber(row)) {
            return null;
        }
        switch (types.get(row).getCategory()) {
            case Float:
            case Real:
            case Double:
                return Integer.valueOf(2);
            default:
                return Integer.valueOf(10);
        }
    }

    public int getSqlDataType(int row) {
        return types.get(row).getSqlType();
    }

    /**
     * Numbers have a radix: their precision counts digits. BIT is not taken for one.
     */
    private boolean isNumber(int row) {
        ColumnType type = types.get(row);
        return type.isNumeric() && type.getCategory() != DataType.Bit;
    }
}
