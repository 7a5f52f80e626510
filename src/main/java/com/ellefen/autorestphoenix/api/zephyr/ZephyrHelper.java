package com.ellefen.autorestphoenix.api.zephyr;

/**
 * A driver's default helper class, as it registers it.
 */
public interface ZephyrHelper
{
}
