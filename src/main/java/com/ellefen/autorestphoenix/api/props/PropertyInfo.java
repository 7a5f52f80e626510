package com.ellefen.autorestphoenix.api.props;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The resolved values of one set of property definitions: one value for every definition, its
 * default until a text sets it. Names are looked up by name or alias in any case.
 */
public class PropertyInfo
{
    /**
     * The value of one property, as text; null when it has none.
     */
    public static class PropertyValue
    {
        final PropertyItem item;
        boolean given;
        public String value;

        PropertyValue(PropertyItem item) {
            this.item = item;
            this.value = item.defaultText();
        }
    }

    private final PropertySet definitions;
    private final Map<String, PropertyValue> values = new LinkedHashMap<String, PropertyValue>();

    PropertyInfo(PropertySet definitions) {
        this.definitions = definitions;
        for (PropertyItem item : definitions.getItems()) {
            values.put(key(item), new PropertyValue(item));
        }
    }

    public String getString(String name) {
        PropertyValue pv = find(name);
        return pv == null ? null : pv.value;
    }

    /**
     * False when the property has no value.
     */
    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name));
    }

    /**
     * For a property with choices, the position of its value in the choices (-1 when none
     * matches); otherwise the number it holds, 0 when it has none.
     */
    public int getIntValue(String name) {
        PropertyValue pv = find(name);
        if (pv != null && pv.item.hasChoices()) {
            return pv.item.indexOf(pv.value);
        }
        String text = pv == null ? null : pv.value;
        return text == null ? 0 : Integer.parseInt(text.trim());
    }

    public URI getUriProperty(String name) {
        String text = getString(name);
        return text == null ? null : URI.create(text.trim());
    }

    /**
     * True when the property has no value or an empty one.
     */
    public boolean isMissing(String name) {
        String text = getString(name);
        return text == null || text.isEmpty();
    }

    /**
     * Sets the value as the text of the object (null clears it).
     */
    public void setValue(String name, Object value) {
        PropertyValue pv = find(name);
        if (pv == null) {
            throw new IllegalArgumentException(name);
        }
        pv.value = value == null ? null : value.toString();
    }

    /**
     * The definitions by lower-case name, in definition order.
     */
    public Map<String, PropertyItem> getDescriptors() {
        Map<String, PropertyItem> map = new LinkedHashMap<String, PropertyItem>();
        for (Map.Entry<String, PropertyValue> entry : values.entrySet()) {
            map.put(entry.getKey(), entry.getValue().item);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * The names of the properties that carry the hook.
     */
    public List<String> getNames(PropertyInitializer hook) {
        List<String> names = new ArrayList<String>();
        for (PropertyValue pv : values.values()) {
            if (pv.item.getInitializer() == hook) {
                names.add(pv.item.getName());
            }
        }
        return names;
    }

    void set(PropertyItem item, String text) {
        PropertyValue pv = values.get(key(item));
        pv.value = text;
        pv.given = true;
    }

    /**
     * Adds each value that was given, or has a value and is not hidden, under its name.
     */
    void report(Map<String, PropertyValue> out) {
        for (PropertyValue pv : values.values()) {
            if (pv.given || (!pv.item.isHidden() && pv.value != null)) {
                out.put(pv.item.getName(), pv);
            }
        }
    }

    private PropertyValue find(String name) {
        PropertyItem item = definitions.find(name);
        return item == null ? null : values.get(key(item));
    }

    private static String key(PropertyItem item) {
        return item.getName().toLowerCase(Locale.ROOT);
    }
}
