package com.ellefen.autorestphoenix.api;

/**
 * What a {@link RequestHandler} may answer besides filling its request.
 */
public interface HandlerResult
{
}
