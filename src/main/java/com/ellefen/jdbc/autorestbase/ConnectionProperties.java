package com.ellefen.jdbc.autorestbase;

import java.util.Map;

/**
 * The properties of one connection, from its URL and the caller's Properties. Names are matched in
 * any case and by their aliases: a name the driver defines is stored under its defined name
 * ("AM" and "authenticationmethod" are both "authenticationMethod"), any other as given.
 */
public class ConnectionProperties extends java.util.Properties
{
    private static final long serialVersionUID = 1L;

    private final transient DriverPropertySet definitions;

    public ConnectionProperties(DriverPropertySet definitions) {
        this.definitions = definitions;
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        if (!(key instanceof String)) {
            return super.put(key, value);
        }
        Object previous = remove(key);
        super.put(keyOf((String) key), value);
        return previous;
    }

    @Override
    public synchronized Object remove(Object key) {
        if (!(key instanceof String)) {
            return super.remove(key);
        }
        String stored = storedKey((String) key);
        return stored == null ? null : super.remove(stored);
    }

    @Override
    public String getProperty(String key) {
        String stored = storedKey(key);
        Object value = stored == null ? null : super.get(stored);
        return value instanceof String ? (String) value : null;
    }

    /**
     * The value of a property, by name or alias in any case, or null.
     */
    public String getOption(String name) {
        return getProperty(name);
    }

    /**
     * Sets a property; null removes it.
     */
    public void setOption(String name, String value) {
        if (value == null) {
            remove(name);
        } else {
            setProperty(name, value);
        }
    }

    public char[] getUser() {
        return chars(getProperty("user"));
    }

    public char[] getPassword() {
        return chars(getProperty("password"));
    }

    private String keyOf(String key) {
        return definitions == null ? key : definitions.canonicalName(key);
    }

    private synchronized String storedKey(String key) {
        String name = keyOf(key);
        if (super.containsKey(name)) {
            return name;
        }
        for (Map.Entry<Object, Object> entry : super.entrySet()) {
            if (entry.getKey() instanceof String && ((String) entry.getKey()).equalsIgnoreCase(name)) {
                return (String) entry.getKey();
            }
        }
        return null;
    }

    private static char[] chars(String value) {
        return value == null ? null : value.toCharArray();
    }
}
