package com.ellefen.autorestphoenix.api.type;

/**
 * The definition of one registered type: its name, the kind of value, its precision (maximum
 * length, digits or text width) and scale, and the literal prefix, suffix and create parameters
 * shown in the type metadata. A null literal or create parameter takes the standard one of the
 * data type.
 */
public class TypeInfo
{
    /** {@link #getKind()}: the length is fixed (CHAR, BINARY). */
    public static final int FIXED_LENGTH = 1;
    /** {@link #getKind()}: the length varies up to the precision. */
    public static final int VARIABLE_LENGTH = 2;

    private final String name;
    private final DataType dataType;
    private final long precision;
    private final int scale;
    private final String literalPrefix;
    private final String literalSuffix;
    private final String createParams;
    private boolean json;

    public TypeInfo(String name, DataType dataType, String literalPrefix, String literalSuffix, long precision,
                    int scale, String createParams) {
        this.name = name;
        this.dataType = dataType;
        this.scale = scale;
        if (precision > 0) {
            this.precision = precision;
        } else {
            // Date and time texts grow by a dot and the fraction digits, e.g. TIME(3) is 12 wide.
            this.precision = dataType.getPrecision() + (dataType.isDateTime() && scale > 0 ? scale + 1 : 0);
        }
        boolean quoted = dataType.isCharacter() || dataType.isDateTime();
        this.literalPrefix = literalPrefix != null ? literalPrefix
                : dataType.isBinary() ? "X'" : quoted ? "'" : null;
        this.literalSuffix = literalSuffix != null ? literalSuffix
                : dataType.isBinary() || quoted ? "'" : null;
        this.createParams = createParams != null ? createParams : standardCreateParams(dataType);
    }

    private static String standardCreateParams(DataType dataType) {
        switch (dataType) {
            case Decimal:
            case Numeric:
                return "PRECISION,SCALE";
            case Time:
            case TimeWithTimeZone:
            case Timestamp:
            case TimestampWithTimeZone:
                return "SCALE";
            default:
                return dataType.isCharacter() && dataType != DataType.GUID || dataType.isBinary() ? "LENGTH" : null;
        }
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getSqlType() {
        return dataType.getSqlType();
    }

    public long getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public String getLiteralPrefix() {
        return literalPrefix;
    }

    public String getLiteralSuffix() {
        return literalSuffix;
    }

    public String getCreateParams() {
        return createParams;
    }

    /**
     * {@link #FIXED_LENGTH}, {@link #VARIABLE_LENGTH}, or 0 for a type without a length.
     */
    public int getKind() {
        if (dataType == DataType.Char || dataType == DataType.Binary) {
            return FIXED_LENGTH;
        }
        return (dataType.isCharacter() && dataType != DataType.GUID) || dataType.isBinary() ? VARIABLE_LENGTH : 0;
    }

    /**
     * A JSON type shares its SQL type with a text type and is told apart by this flag.
     */
    public boolean isJson() {
        return json;
    }

    public void setJson(boolean json) {
        this.json = json;
    }
}
