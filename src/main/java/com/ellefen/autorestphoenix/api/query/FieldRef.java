package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.metadata.Attribute;

/**
 * The column side of a filter, as a visitor sees it.
 */
public class FieldRef
{
    private final Attribute column;

    public FieldRef(Attribute column) {
        this.column = column;
    }

    public Attribute getColumn() {
        return column;
    }

    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
