package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.metadata.DriverRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a property text "name=value;name=value" into the values of a set of definitions. A value
 * in parentheses may hold ';' ("configoptions=(a=1;b=2)"); the parentheses are dropped. Names
 * the definitions do not know are skipped, since the same text also carries the properties of the
 * driver's other set, and so are empty values. Then each distinct hook is initialized, the
 * validators validate and the handlers apply.
 */
public class PropertyResolver
{
    private final PropertySet definitions;

    /**
     * Resolves against the connection properties and the managed properties registered for the
     * descriptor.
     */
    public PropertyResolver() {
        this(null);
    }

    public PropertyResolver(PropertySet definitions) {
        this.definitions = definitions;
    }

    /**
     * @param values when not null, receives every value given in the text and every value of a
     *               property that is not hidden, under the property's name
     */
    public PropertyInfo parse(DriverDescriptor descriptor, String text, Map<String, PropertyInfo.PropertyValue> values) {
        PropertySet defs = definitions != null ? definitions : registered(descriptor);
        PropertyInfo info = new PropertyInfo(defs);
        for (String[] pair : split(text)) {
            PropertyItem item = defs.find(pair[0]);
            String value = pair[1];
            if (value.length() > 1 && value.charAt(0) == '(' && value.charAt(value.length() - 1) == ')') {
                value = value.substring(1, value.length() - 1);
            }
            if (item != null && !value.isEmpty()) {
                info.set(item, item.check(value));
            }
        }

        Set<PropertyInitializer> hooks = new LinkedHashSet<PropertyInitializer>();
        for (PropertyItem item : defs.getItems()) {
            if (item.getInitializer() != null) {
                hooks.add(item.getInitializer());
            }
        }
        DriverSettings settings = DriverRegistry.getSettings(descriptor == null ? null : descriptor.getTitle());
        for (PropertyInitializer hook : hooks) {
            hook.initialize(descriptor, settings, info);
        }
        for (PropertyInitializer hook : hooks) {
            if (hook instanceof PropertyValidator) {
                ((PropertyValidator) hook).validate(descriptor, settings, info);
            }
        }
        for (PropertyInitializer hook : hooks) {
            if (hook instanceof PropertyHandler) {
                ((PropertyHandler) hook).apply(descriptor, defs, info);
            }
        }

        if (values != null) {
            info.report(values);
        }
        return info;
    }

    private static PropertySet registered(DriverDescriptor descriptor) {
        PropertySet all = new PropertySet();
        if (descriptor != null) {
            PropertyCategory category = DriverRegistry.getPropertyCategory(descriptor.getTitle());
            PropertyGroup group = DriverRegistry.getPropertyGroup(descriptor.getTitle());
            if (category != null) {
                all.addAll(category.properties());
            }
            if (group != null) {
                all.addAll(group.properties());
            }
        }
        return all;
    }

    /**
     * Splits at ';' outside parentheses; each part is split at its first '=' and trimmed, the value
     * kept as written. Parts without '=' are skipped.
     */
    public static List<String[]> split(String text) {
        List<String[]> pairs = new ArrayList<String[]>();
        if (text == null) {
            return pairs;
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char ch = i < text.length() ? text.charAt(i) : ';';
            if (ch == '(') {
                depth++;
            } else if (ch == ')' && depth > 0) {
                depth--;
            } else if (ch == ';' && (depth == 0 || i == text.length())) {
                String part = text.substring(start, i);
                int eq = part.indexOf('=');
                if (eq > 0) {
                    pairs.add(new String[] { part.substring(0, eq).trim(), part.substring(eq + 1).trim() });
                }
                start = i + 1;
            }
        }
        return pairs;
    }
}
