package com.ellefen.autorestphoenix.sql;

import com.ellefen.autorestphoenix.api.core.LoadLog;

/**
 * The context of a connection. The engine makes a context current on the thread that runs one of
 * its statements, and clears it afterwards.
 */
public class ConnectionContext
{
    private static final ThreadLocal<ConnectionContext> CURRENT = new ThreadLocal<ConnectionContext>();

    private final LoadLog log;

    public ConnectionContext(LoadLog log) {
        this.log = log;
    }

    /**
     * The context of the statement running on this thread, or null.
     */
    public static ConnectionContext current() {
        return CURRENT.get();
    }

    /**
     * Makes the context current on this thread (null clears it) and returns the one it replaces.
     */
    public static ConnectionContext setCurrent(ConnectionContext context) {
        ConnectionContext previous = CURRENT.get();
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
        return previous;
    }

    public LoadLog getLog() {
        return log;
    }
}
