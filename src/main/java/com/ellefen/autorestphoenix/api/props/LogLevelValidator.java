package com.ellefen.autorestphoenix.api.props;

import java.util.Locale;
import java.util.logging.Level;

/**
 * A log level is a java.util.logging level name or number, e.g. FINE or 500.
 */
public class LogLevelValidator extends ValueValidator
{
    public static final LogLevelValidator INSTANCE = new LogLevelValidator();

    @Override
    boolean accepts(String value) {
        try {
            Level.parse(value.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
