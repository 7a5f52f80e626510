package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;
import com.ellefen.autorestphoenix.api.ErrorFactory;

/**
 * A password is only of use with a user: giving one without the other is the required-property
 * error for "user".
 */
public class PasswordValidator implements PropertyValidator
{
    public static final PasswordValidator INSTANCE = new PasswordValidator();

    @Override
    public void initialize(DriverContext context, DriverSettings settings, PropertyInfo info) {
        // Nothing to prepare.
    }

    @Override
    public void validate(DriverContext context, DriverSettings settings, PropertyInfo info) {
        for (String name : info.getNames(this)) {
            if (!info.isMissing(name) && info.isMissing("user")) {
                throw ErrorFactory.missingProperty("user");
            }
        }
    }
}
