package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;

import java.util.Locale;

/**
 * How a property with choices treats a value outside them, given in the hook argument. Without a
 * flag such a value is error 9503.
 */
public enum PropertyFlags implements PropertyInitializer
{
    /**
     * A value outside the choices gives way to the property's default.
     */
    DEFAULT;

    @Override
    public void initialize(DriverContext context, DriverSettings settings, PropertyInfo info) {
        for (String name : info.getNames(this)) {
            PropertyItem item = info.getDescriptors().get(name.toLowerCase(Locale.ROOT));
            String value = info.getString(name);
            if (value != null && item.indexOf(value) < 0) {
                info.setValue(name, item.getDefaultValue());
            }
        }
    }
}
