package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.type.DataType;

/**
 * A column IN a list of operands (tag 30).
 */
public class InFilter extends SetNode
{
    private final Attribute attribute;
    private final Operand[] operands;

    public InFilter(Attribute attribute, Operand[] operands) {
        super(IN);
        this.attribute = attribute;
        this.operands = operands;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    /**
     * A value operand when every operand is a value, else the first other one.
     */
    public Operand getOperand() {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    @Override
    public FieldRef getField() {
        return new FieldRef(attribute);
    }

    /**
     * The operands' values as the type gives them.
     */
    public Object[] evaluateAll(Connection2 connection, DataType type) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }

    @Override
    public Object[] getValues(Connection2 context, int flags) {
        throw new UnsupportedOperationException("ADAPTER-PART-C");
    }
}
