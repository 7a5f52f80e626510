package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.type.DataType;

/**
 * A comparison of a column with an operand (tags 21 to 27).
 */
public class RelationalFilter extends FilterNode
{
    private final Attribute attribute;
    private final Operand operand;

    public RelationalFilter(int tag, Attribute attribute, Operand operand) {
        super(tag);
        this.attribute = attribute;
        this.operand = operand;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public Operand getOperand() {
        return operand;
    }

    @Override
    public FieldRef getField() {
        return new FieldRef(attribute);
    }

    /**
     * The operand's value as the type gives it, or null.
     */
    public Object evaluate(Connection2 connection, DataType type) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    @Override
    public Object getValues(Connection2 context, int flags) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }
}
