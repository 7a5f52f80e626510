package com.ellefen.autorestphoenix.api.type;

/**
 * The kinds of value a column can hold. Each carries the SQL type code the engine uses for it
 * (HSQLDB's codes: 25 BIGINT, 60/61 BINARY/VARBINARY, 91-95 for date and time, -8/-9/-10 for the
 * wide characters, -11 GUID) and its standard precision. The last group are the structures a
 * REST response can hold, which are not column types. toString() is the constant's name.
 */
public enum DataType
{
    BigInt(25, 19, 'N'),
    Binary(60, 0, 'B'),
    Bit(14, 1, 'N'),
    Blob(30, 0, 'B'),
    Boolean(16, 1, 'O'),
    Char(1, 0, 'C'),
    Clob(40, 0, 'C'),
    Date(91, 10, 'D'),
    Decimal(3, 0, 'N'),
    Double(8, 15, 'A'),
    Float(6, 15, 'A'),
    GUID(-11, 36, 'C'),
    Integer(4, 10, 'N'),
    LongVarBinary(-4, 0, 'B'),
    LongVarChar(-1, 0, 'C'),
    NVarChar(-9, 0, 'C'),
    Numeric(2, 0, 'N'),
    Real(7, 7, 'A'),
    SmallInt(5, 5, 'N'),
    Time(92, 8, 'D'),
    TimeWithTimeZone(94, 14, 'D'),
    Timestamp(93, 19, 'D'),
    TimestampWithTimeZone(95, 25, 'D'),
    TinyInt(-6, 3, 'N'),
    VarBinary(61, 0, 'B'),
    VarChar(12, 0, 'C'),
    VarCharIgnoreCase(100, 0, 'C'),
    /**
     * Text holding JSON, which the driver's "JSON" type (a VarChar) stores.
     */
    JSON(12, 0, 'C'),

    List(50, 0, 'S'),
    Map(1111, 0, 'S'),
    UDT(17, 0, 'S'),
    Row(19, 0, 'S'),
    Set(55, 0, 'S'),
    Tuple(19, 0, 'S'),
    Null(0, 0, 'O'),
    Position(4, 10, 'N'),
    Variant(-150, 0, 'O'),
    Simple(0, 0, 'O');

    private final int sqlType;
    private final int precision;
    /**
     * N exact number, A approximate number, C character, B binary, D date/time, S structure,
     * O other.
     */
    private final char group;

    DataType(int sqlType, int precision, char group) {
        this.sqlType = sqlType;
        this.precision = precision;
        this.group = group;
    }

    public int getSqlType() {
        return sqlType;
    }

    /**
     * The standard precision (digits or characters); 0 when the registered length decides.
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * False for the structures (List, Map, UDT, Row, Set, Tuple).
     */
    public boolean isSimple() {
        return group != 'S';
    }

    boolean isExactNumber() {
        return group == 'N';
    }

    boolean isApproximateNumber() {
        return group == 'A';
    }

    public boolean isCharacter() {
        return group == 'C';
    }

    boolean isBinary() {
        return group == 'B';
    }

    boolean isDateTime() {
        return group == 'D';
    }
}
