package com.ellefen.autorestphoenix.api;

/**
 * A request a connection's {@link RequestHandler} handles.
 */
public abstract class HandlerRequest
{
}
