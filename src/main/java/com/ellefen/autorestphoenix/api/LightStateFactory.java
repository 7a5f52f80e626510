/*
 * Caches one request handler per connection: getState builds it on first use through createState,
 * and release removes it, calls its onDisconnect, then closeState. Both methods lock the factory,
 * so concurrent first calls share one handler.
 */
package com.ellefen.autorestphoenix.api;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes the request handler of each connection on first use and releases it at close.
 */
public abstract class LightStateFactory
{
    private final Map<Connection2, RequestHandler> states = new WeakHashMap<Connection2, RequestHandler>();

    protected abstract RequestHandler createState(Connection2 connection);

    protected abstract void closeState(Connection2 connection);

    public synchronized RequestHandler getState(Connection2 connection) {
        RequestHandler state = states.get(connection);
        if (state == null) {
            state = createState(connection);
            states.put(connection, state);
        }
        return state;
    }

    public synchronized void release(Connection2 connection) {
        RequestHandler state = states.remove(connection);
        // Releasing a connection with no handler does nothing, so a second release is harmless.
        if (state != null) {
            state.onDisconnect(connection);
            closeState(connection);
        }
    }
}
