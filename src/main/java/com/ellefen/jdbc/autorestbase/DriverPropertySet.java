package com.ellefen.jdbc.autorestbase;

import com.ellefen.autorestphoenix.api.props.PropertyItem;
import com.ellefen.autorestphoenix.api.props.PropertySet;

/**
 * The property definitions of one connection: the driver's connection properties and its managed
 * properties together, as the connection applies them.
 */
public class DriverPropertySet extends PropertySet
{
    /**
     * The name of the definition for the key (a name or an alias, in any case), or the key itself
     * when none matches.
     */
    public String canonicalName(String key) {
        PropertyItem item = find(key);
        return item == null ? key : item.getName();
    }
}
