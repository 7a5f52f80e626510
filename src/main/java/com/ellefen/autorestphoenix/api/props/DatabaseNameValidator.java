package com.ellefen.autorestphoenix.api.props;

/**
 * A database name becomes a schema name as it is, so it must be a Java identifier, like the names
 * the driver makes from user names.
 */
public class DatabaseNameValidator extends ValueValidator
{
    public static final DatabaseNameValidator INSTANCE = new DatabaseNameValidator();

    @Override
    boolean accepts(String value) {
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
