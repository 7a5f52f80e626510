package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.DriverDescriptor;

/**
 * A hook that rewrites resolved values; apply runs after every validator.
 */
public interface PropertyHandler extends PropertyInitializer
{
    void apply(DriverDescriptor descriptor, PropertySet properties, PropertyInfo info);

    void reset(DriverDescriptor descriptor, PropertySet properties, PropertyInfo info);

    /**
     * A handler has nothing to prepare; its work is done in apply.
     */
    @Override
    default void initialize(DriverContext context, DriverSettings settings, PropertyInfo info) {
    }
}
