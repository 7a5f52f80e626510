package com.ellefen.autorestphoenix.api;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A profile of a known service: it fills a configuration with the tables of that service.
 */
public interface ResponseHandler
{
    /**
     * Fills the configuration's "#schema" with the profile's tables.
     */
    void load(Connection2 connection, BaseDriver adapter, String baseUri, ObjectNode schema) throws java.io.IOException;
}
