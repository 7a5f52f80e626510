package com.ellefen.autorestphoenix.api.zephyr;

/**
 * The adapter (catalog) a request is made for, whose HTTP status rules apply to its response.
 */
public interface ZephyrAdapter
{
}
