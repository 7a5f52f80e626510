package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.ParamResolver;

/**
 * A node of a query's condition tree. Its tag says what it is; a node the request carries to the
 * service is consumed.
 */
public abstract class Predicate
{
    public static final int EQUAL = 21;
    public static final int GREATER_EQUAL = 22;
    public static final int GREATER = 23;
    public static final int LESS = 24;
    public static final int LESS_EQUAL = 25;
    public static final int NOT_EQUAL = 26;
    /**
     * An equality whose value comes from an outer row; a value already sent is not sent again.
     */
    public static final int JOIN_EQUAL = 27;
    public static final int OR = 28;
    /**
     * Several equalities on one column, sent as one parameter with several values.
     */
    public static final int FUNCTION = 29;
    public static final int IN = 30;
    public static final int AND = 31;

    private final int tag;
    private boolean consumed;

    protected Predicate(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public abstract void accept(QueryVisitor visitor);

    /**
     * Marks the node as carried by the request.
     */
    public void consume(ParamResolver resolver) {
        consumed = true;
    }
}
