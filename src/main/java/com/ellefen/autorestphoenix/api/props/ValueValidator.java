package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.ErrorFactory;

/**
 * A validator that checks each given value of its properties on its own: a value it does not
 * accept is error 9503 {name, value}.
 */
abstract class ValueValidator implements PropertyValidator
{
    @Override
    public void initialize(DriverContext context, DriverSettings settings, PropertyInfo info) {
        // Nothing to prepare.
    }

    @Override
    public void validate(DriverContext context, DriverSettings settings, PropertyInfo info) {
        for (String name : info.getNames(this)) {
            String value = info.getString(name);
            if (value != null && !accepts(value)) {
                throw ErrorFactory.create(PropertyItem.INVALID_VALUE, name, value);
            }
        }
    }

    abstract boolean accepts(String value);
}
