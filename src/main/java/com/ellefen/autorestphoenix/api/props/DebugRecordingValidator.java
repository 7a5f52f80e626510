package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.ErrorFactory;

/**
 * A connection records its REST traffic or plays a recording back, not both: of the properties
 * that carry this validator, at most one may be set.
 */
public class DebugRecordingValidator implements PropertyValidator
{
    public static final DebugRecordingValidator INSTANCE = new DebugRecordingValidator();

    @Override
    public void initialize(DriverContext context, DriverSettings settings, PropertyInfo info) {
        // Nothing to prepare.
    }

    @Override
    public void validate(DriverContext context, DriverSettings settings, PropertyInfo info) {
        String first = null;
        for (String name : info.getNames(this)) {
            if (!info.isMissing(name)) {
                if (first != null) {
                    throw ErrorFactory.create(PropertyItem.INVALID_VALUE, name, info.getString(name));
                }
                first = name;
            }
        }
    }
}
