package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.type.DataType;
import com.ellefen.autorestphoenix.convert.ValueConverter;

import java.util.Arrays;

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
     * The first operand that is not a value, else the first operand (an empty value for no
     * operand at all).
     */
    public Operand getOperand() {
        for (Operand operand : operands) {
            if (operand.getKind() != Operand.VALUE) {
                return operand;
            }
        }
        return operands.length > 0 ? operands[0] : new Operand(Operand.VALUE, null);
    }

    @Override
    public FieldRef getField() {
        return new FieldRef(attribute);
    }

    /**
     * The operands' values as the type gives them, without nulls; null when an operand is not a
     * value.
     */
    public Object[] evaluateAll(Connection2 connection, DataType type) {
        if (getOperand().getKind() != Operand.VALUE) {
            return null;
        }
        ValueConverter converter = ValueConverter.getInstance();
        Object[] values = new Object[operands.length];
        int count = 0;
        for (Operand operand : operands) {
            Object value = converter.convert(operand.getValue(), type);
            if (value != null) {
                values[count++] = value;
            }
        }
        return count == values.length ? values : Arrays.copyOf(values, count);
    }

    /**
     * The values, when the flags hold the "in" bit (128).
     */
    @Override
    public Object[] getValues(Connection2 context, int flags) {
        if ((flags & 128) == 0) {
            return null;
        }
        return evaluateAll(context, attribute.getDefinition().getDataType());
    }
}
