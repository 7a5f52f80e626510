/*
 * Rejects negative sizes. For each property name that the info returns for this validator, a given
 * value read as an int below zero raises the invalid-value error with the name and the value's
 * text.
 */
package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.ErrorFactory;

/**
 * A size may not be negative.
 */
public class SizeValidator implements PropertyValidator
{
    public static final SizeValidator INSTANCE = new SizeValidator();

    @Override
    public void initialize(DriverContext context, DriverSettings settings, PropertyInfo info) {
        // Nothing to prepare.
    }

    @Override
    public void validate(DriverContext context, DriverSettings settings, PropertyInfo info) {
        for (String name : info.getNames(this)) {
            // A missing property is skipped, so an unset size passes this check.
            if (!info.isMissing(name) && info.getIntValue(name) < 0) {
                throw ErrorFactory.create(PropertyItem.INVALID_VALUE, name, info.getString(name));
            }
        }
    }
}
