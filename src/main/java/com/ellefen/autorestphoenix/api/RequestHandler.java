/*
 * Base of a connection's request handler: it keeps the connection it was made for, while
 * subclasses answer connect and disconnect and turn each request into a result.
 */
package com.ellefen.autorestphoenix.api;

/**
 * The per-connection state that turns page requests into responses.
 */
public abstract class RequestHandler
{
    protected final Connection2 connection;

    protected RequestHandler(Connection2 connection) {
        this.connection = connection;
    }

    public abstract void onConnect(Connection2 connection);

    public abstract void onDisconnect(Connection2 connection);

    public abstract HandlerResult handleRequest(Connection2 connection, HandlerRequest request);
}
