package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.props.PropertyItem.Kind;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The property definitions of a group or category, in the order they were defined. Each define
 * takes the key "name|alias", three flags, the default (its type gives the kind of value), then
 * choices or bounds when the property has them, and a hook or null. The three-argument form
 * defines a credential: a text without default. The flags are part of every definition's call
 * shape; nothing in the driver reads them, so they are not kept.
 */
public class PropertySet
{
    private final List<PropertyItem> items = new ArrayList<PropertyItem>();

    public void define(String key, boolean first, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, true, Kind.TEXT, null, null, null, null, initializer));
    }

    public void define(String key, boolean first, boolean second, boolean third, String defaultValue, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.TEXT, defaultValue, null, null, null, initializer));
    }

    public void define(String key, boolean first, boolean second, boolean third, Boolean defaultValue, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.BOOLEAN, defaultValue, null, null, null, initializer));
    }

    public void define(String key, boolean first, boolean second, boolean third, Integer defaultValue, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.INTEGER, defaultValue, null, null, null, initializer));
    }

    public void define(String key, boolean first, boolean second, boolean third, Double defaultValue, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.DOUBLE, defaultValue, null, null, null, initializer));
    }

    public void define(String key, boolean first, boolean second, boolean third, URI defaultValue, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.URI, defaultValue, null, null, null, initializer));
    }

    /**
     * A map-valued property is held as its text, e.g. "(a=1;b=2)".
     */
    public void define(String key, boolean first, boolean second, boolean third, @SuppressWarnings("rawtypes") Map defaultValue, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.TEXT, defaultValue, null, null, null, initializer));
    }

    public void define(String key, boolean first, boolean second, boolean third, String defaultValue, String[] choices, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.TEXT, defaultValue, choices, null, null, initializer));
    }

    public void define(String key, boolean first, boolean second, boolean third, Integer defaultValue, int min, int max, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.INTEGER, defaultValue, null, Long.valueOf(min), Long.valueOf(max), initializer));
    }

    public void define(String key, boolean first, boolean second, boolean third, Long defaultValue, long min, long max, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.LONG, defaultValue, null, Long.valueOf(min), Long.valueOf(max), initializer));
    }

    /**
     * The bounds limit the length of the text.
     */
    public void define(String key, boolean first, boolean second, boolean third, String defaultValue, int minLength, int maxLength, PropertyInitializer initializer) {
        items.add(new PropertyItem(key, false, Kind.TEXT, defaultValue, null, Long.valueOf(minLength), Long.valueOf(maxLength), initializer));
    }

    /**
     * The definition whose name or alias is the key, in any case, or null.
     */
    public PropertyItem find(String key) {
        if (key != null) {
            String text = key.trim();
            for (PropertyItem item : items) {
                if (item.matches(text)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Adds the definitions of the other set whose names this set does not define yet.
     */
    public void addAll(PropertySet other) {
        for (PropertyItem item : other.items) {
            if (find(item.getName()) == null) {
                items.add(item);
            }
        }
    }

    public List<PropertyItem> getItems() {
        return Collections.unmodifiableList(items);
    }
}
