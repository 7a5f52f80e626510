package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.ErrorFactory;

/**
 * A database name becomes a schema name as it is, so it must be a Java identifier, like the names
 * the driver makes from user names.
 */
public class DatabaseNameValidator implements PropertyValidator
{
    public static final DatabaseNameValidator INSTANCE = new DatabaseNameValidator();

    @Override
    public void initialize(DriverContext context, DriverSettings settings, PropertyInfo info) {
        // Nothing to prepare.
    }

    @Override
    public void validate(DriverContext context, DriverSettings settings, PropertyInfo info) {
        for (String name : info.getNames(this)) {
            String value = info.getString(name);
            if (value != null && !isIdentifier(value)) {
                throw ErrorFactory.create(9503, name, value);
            }
        }
    }

    private static boolean isIdentifier(String value) {
        if (value.isEmpty() || !Character.isJavaIdentifierStart(value.charAt(0))) {
            return false;
        }
        for (int i = 1; i < value.length(); i++) {
            if (!Character.isJavaIdentifierPart(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
