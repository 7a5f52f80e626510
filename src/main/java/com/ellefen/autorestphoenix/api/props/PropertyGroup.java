package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverContext;

import java.util.Map;

/**
 * The managed properties of a driver: the settings that shape its catalog, which travel in the
 * connection's "configoptions". A subclass defines them in its constructor through
 * {@link #properties()}.
 */
public abstract class PropertyGroup
{
    /**
     * Fills each property it is attached to from the driver setting of the same name (see
     * {@link DriverSettings}) when the property text leaves it unset.
     */
    public enum INITIALIZERS implements PropertyInitializer
    {
        INSTANCE;

        @Override
        public void initialize(DriverContext context, DriverSettings settings, PropertyInfo info) {
            for (String name : info.getNames(this)) {
                String setting = settings.getString(name);
                if (info.isMissing(name) && setting != null) {
                    info.setValue(name, setting);
                }
            }
        }
    }

    private final PropertySet properties = new PropertySet();

    /**
     * The base name of the driver's message resources is not kept: messages are made from the
     * code and its arguments.
     */
    protected PropertyGroup(String resourceBaseName) {
    }

    public PropertySet properties() {
        return properties;
    }

    /**
     * The property names shown together under each category title, in display order.
     */
    public abstract Map<String, String[]> getCategories();

    /**
     * Adds these definitions to the driver's property set.
     */
    public void apply(PropertySet target) {
        target.addAll(properties);
    }

    public PropertyResolver getPropertyParser() {
        return new PropertyResolver(properties);
    }
}
