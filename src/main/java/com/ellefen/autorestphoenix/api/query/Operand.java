package com.ellefen.autorestphoenix.api.query;

/**
 * The right-hand side of a filter: a value (a literal or a bound parameter) or another column.
 */
public class Operand
{
    public static final int VALUE = 34;

    private final int kind;
    private final Object value;

    public Operand(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public int getKind() {
        return kind;
    }

    public Object getValue() {
        return value;
    }
}
