package com.ellefen.pxrest.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ellefen.autorestphoenix.api.core.CoreUtil;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

class JsonNodesTest {

    @Test
    void readsKeysIgnoringCaseAndNulls() throws Exception {
        JsonNode schema = CoreUtil.MAPPER.readTree("{\"#maximumPageSize\":\"50\",\"#hostname\":null,\"#fixeddelay\":2}");
        assertEquals(50, JsonNodes.getInt(schema, "#maximumpagesize"));
        assertEquals(2, JsonNodes.getInt(schema, "#FixedDelay"));
        assertNull(JsonNodes.getText(schema, "#hostname"));
        assertNull(JsonNodes.getText(null, "#hostname"));
    }
}
