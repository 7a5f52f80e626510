package com.ellefen.autorestphoenix.api.query;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.metadata.Attribute;
import com.ellefen.autorestphoenix.api.type.DataType;
import com.ellefen.autorestphoenix.convert.ValueConverter;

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
     * The operand's value as the type gives it, or null when the operand is not a value.
     */
    public Object evaluate(Connection2 connection, DataType type) {
        if (operand == null || operand.getKind() != Operand.VALUE) {
            return null;
        }
        return ValueConverter.getInstance().convert(operand.getValue(), type);
    }

    /**
     * The value, when the flags hold the operator's bit (eq 1, ne 2, ge 4, gt 8, le 16, lt 32).
     */
    @Override
    public Object getValues(Connection2 context, int flags) {
        int bit;
        switch (getTag()) {
        case EQUAL:
        case JOIN_EQUAL:
            bit = 1;
            break;
        case NOT_EQUAL:
            bit = 2;
            break;
        case GREATER_EQUAL:
            bit = 4;
            break;
        case GREATER:
            bit = 8;
            break;
        case LESS_EQUAL:
            bit = 16;
            break;
        case LESS:
            bit = 32;
            break;
        default:
            bit = 0;
        }
        if ((flags & bit) == 0) {
            return null;
        }
        return evaluate(context, attribute.getDefinition().getDataType());
    }
}
