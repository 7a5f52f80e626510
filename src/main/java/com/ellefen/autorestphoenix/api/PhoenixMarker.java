package com.ellefen.autorestphoenix.api;

/**
 *
 * Marker interface.
 *
 */
public interface PhoenixMarker
{
    // Interface Only
}
