package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.ErrorFactory;

import java.util.logging.Level;

/**
 * A log level is a java.util.logging level name or number, e.g. FINE or 500.
 */
public class LogLevelValidator implements PropertyValidator
{
    public static final LogLevelValidator INSTANCE = new LogLevelValidator();

    @Override
    public void initialize(DriverContext context, DriverSettings settings, PropertyInfo info) {
        // Nothing to prepare.
    }

    @Override
    public void validate(DriverContext context, DriverSettings settings, PropertyInfo info) {
        for (String name : info.getNames(this)) {
            String value = info.getString(name);
            if (value != null) {
                try {
                    Level.parse(value.trim().toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    throw ErrorFactory.create(9503, name, value);
                }
            }
        }
    }
}
