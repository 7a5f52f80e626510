package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;

/**
 * A hook attached to a property definition. When a property text is resolved, every distinct hook
 * of the definitions is initialized once, before any validator or handler runs.
 */
public interface PropertyInitializer
{
    void initialize(DriverContext context, DriverSettings settings, PropertyInfo info);
}
