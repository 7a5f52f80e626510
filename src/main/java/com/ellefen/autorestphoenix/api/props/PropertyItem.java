package com.ellefen.autorestphoenix.api.props;

import com.ellefen.autorestphoenix.api.ErrorFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The definition of one property: its name and alias (the key "name|alias"; a leading '!' hides
 * the property and is not part of its name), the kind and default of its value, its choices or
 * bounds, and an optional hook. Values are held as text; {@link #check} turns a given text into
 * the stored one or rejects it with error 9503.
 */
public class PropertyItem
{
    enum Kind { TEXT, BOOLEAN, INTEGER, LONG, DOUBLE, URI }

    static final int INVALID_VALUE = 9503;

    private final String name;
    private final String alias;
    private final boolean hidden;
    private final boolean credential;
    private final Kind kind;
    private final Object defaultValue;
    private final String[] choices;
    private final Long min;
    private final Long max;
    private final PropertyInitializer initializer;

    PropertyItem(String key, boolean credential, Kind kind, Object defaultValue, String[] choices, Long min, Long max, PropertyInitializer initializer) {
        String spec = key.trim();
        hidden = spec.startsWith("!");
        if (hidden) {
            spec = spec.substring(1);
        }
        int bar = spec.indexOf('|');
        name = bar < 0 ? spec : spec.substring(0, bar);
        alias = bar < 0 ? null : spec.substring(bar + 1);
        this.credential = credential;
        this.kind = kind;
        this.defaultValue = defaultValue;
        this.choices = choices;
        this.min = min;
        this.max = max;
        this.initializer = initializer;
    }

    public String getName() {
        return name;
    }

    /**
     * Hidden properties are read and set like the others, but are not reported unless given.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Credentials are left out of a connection string made without them.
     */
    public boolean isCredential() {
        return credential;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public PropertyInitializer getInitializer() {
        return initializer;
    }

    /**
     * True when the text is the name or the alias, in any case.
     */
    public boolean matches(String text) {
        return name.equalsIgnoreCase(text) || (alias != null && alias.equalsIgnoreCase(text));
    }

    /**
     * The position of the value among the choices, in any case, or -1.
     */
    int indexOf(String value) {
        if (choices != null && value != null) {
            for (int i = 0; i < choices.length; i++) {
                if (choices[i].equalsIgnoreCase(value.trim())) {
                    return i;
                }
            }
        }
        return -1;
    }

    boolean hasChoices() {
        return choices != null;
    }

    String defaultText() {
        return defaultValue == null ? null : defaultValue.toString();
    }

    /**
     * The text to store for a given value: a choice in its defined spelling, a trimmed number or
     * flag. A value outside the choices is kept only when a {@link PropertyFlags} hook decides.
     */
    String check(String value) {
        String text = value.trim();
        if (choices != null) {
            int index = indexOf(text);
            if (index >= 0) {
                return choices[index];
            }
            if (initializer instanceof PropertyFlags) {
                return text;
            }
            throw invalid(value);
        }
        try {
            switch (kind) {
                case BOOLEAN:
                    if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                        throw invalid(value);
                    }
                    return text.toLowerCase(Locale.ROOT);
                case INTEGER:
                    checkBounds(Integer.parseInt(text), value);
                    return text;
                case LONG:
                    checkBounds(Long.parseLong(text), value);
                    return text;
                case DOUBLE:
                    Double.parseDouble(text);
                    return text;
                case URI:
                    new URI(text);
                    return text;
                default:
                    checkBounds(value.length(), value);
                    return value;
            }
        } catch (NumberFormatException | URISyntaxException ex) {
            throw invalid(value);
        }
    }

    private void checkBounds(long number, String value) {
        if ((min != null && number < min) || (max != null && number > max)) {
            throw invalid(value);
        }
    }

    private RuntimeException invalid(String value) {
        return ErrorFactory.create(INVALID_VALUE, name, value);
    }
}
