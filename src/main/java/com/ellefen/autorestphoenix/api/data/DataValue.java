package com.ellefen.autorestphoenix.api.data;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One field of a row as read from the response: its name and its JSON value.
 */
public class DataValue
{
    private final String name;
    private final JsonNode value;

    /**
     * @param name the field's name, or null for a bare array element
     */
    public DataValue(String name, JsonNode value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public JsonNode getValue() {
        return value;
    }
}
