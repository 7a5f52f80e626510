package com.ellefen.jdbc.autorestbase;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection classes of the loaded drivers, by key: the driver's name, e.g. "AutoREST" for
 * AutoRESTDriver and its AutoRESTImplConnection. Connections of a key are made here.
 */
public class ConnectionRegistry
{
    private static final Map<String, Class<? extends BaseConnection>> CLASSES =
            new TreeMap<String, Class<? extends BaseConnection>>(String.CASE_INSENSITIVE_ORDER);

    public static void register(String key, Class<? extends BaseConnection> type) {
        synchronized (CLASSES) {
            CLASSES.put(key, type);
        }
    }

    /**
     * A new, not yet opened connection of the class registered under the key, or null when none
     * is.
     */
    public static BaseConnection getConnection(String key) {
        Class<? extends BaseConnection> type;
        synchronized (CLASSES) {
            type = CLASSES.get(key);
        }
        if (type == null) {
            return null;
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(type.getName(), ex);
        }
    }
}
