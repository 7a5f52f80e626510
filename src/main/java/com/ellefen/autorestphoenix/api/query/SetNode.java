package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.Connection2;

/**
 * A filter with several values on one column.
 */
public abstract class SetNode extends Predicate
{
    protected SetNode(int tag) {
        super(tag);
    }

    public abstract FieldRef getField();

    /**
     * The values when the column's filter flags enable the operator, else null.
     */
    public abstract Object[] getValues(Connection2 context, int flags);

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
