package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.DriverException;

/**
 * A hook that checks the resolved values and throws when they cannot be used. It runs whether or
 * not its property was given.
 */
public interface PropertyValidator extends PropertyInitializer
{
    void validate(DriverContext context, DriverSettings settings, PropertyInfo info) throws DriverException;
}
