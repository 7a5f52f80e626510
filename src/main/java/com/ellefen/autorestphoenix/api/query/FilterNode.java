package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.Connection2;

/**
 * A filter with one value on one column.
 */
public abstract class FilterNode extends Predicate
{
    protected FilterNode(int tag) {
        super(tag);
    }

    public abstract FieldRef getField();

    /**
     * The filter's value when the column's filter flags enable its operator, else null.
     */
    public abstract Object getValues(Connection2 context, int flags);

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
