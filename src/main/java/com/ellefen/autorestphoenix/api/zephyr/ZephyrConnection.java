package com.ellefen.autorestphoenix.api.zephyr;

/**
 * A driver's default connection class, as it registers it.
 */
public interface ZephyrConnection
{
}
