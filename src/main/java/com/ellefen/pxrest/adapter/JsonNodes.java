package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.autorestphoenix.api.core.CoreUtil;

/**
 * Static helpers for reading named values from JSON nodes.
 */
public class JsonNodes {
    private JsonNodes() {
    }

    public static final JsonNode getNode(JsonNode node, String name) {
        return CoreUtil.findNode(null, node, name, true);
    }

    public static final String getText(JsonNode node, String name) {
        JsonNode node2 = getNode(node, name);
        // A JSON null is treated the same as an absent value.
        return (node2 != null && !node2.isNull() ? node2.asText() : null);
    }

    /**
     * Accepts an integral number or numeric text. Any other node, a parse failure or a number
     * outside the int range yields null.
     */
    public static final Integer getInt(JsonNode node, String name) {
        try {
            JsonNode node2 = getNode(node, name);
            return (node2 == null ? null
                : (node2.isIntegralNumber()) ? node2.bigIntegerValue().intValueExact()
                : (node2.isTextual()) ? Integer.parseInt(node2.asText())
                : null);
        } catch (Exception e) {
            return null;
        }
    }
}
