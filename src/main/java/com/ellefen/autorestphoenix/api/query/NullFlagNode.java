package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.metadata.Attribute;

/**
 * A condition that sets a flag column (a column of the Null type) to true.
 */
public class NullFlagNode extends Predicate
{
    private final Attribute field;

    public NullFlagNode(Attribute field) {
        super(0);
        this.field = field;
    }

    public Attribute getField() {
        return field;
    }

    @Override
    public void accept(QueryVisitor visitor) {
        visitor.visit(this);
    }
}
