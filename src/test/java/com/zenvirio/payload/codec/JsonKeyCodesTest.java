/*
 * Checks that JsonKeyCodes turns a payload into its wire form and back. encodeKeys replaces known
 * key names with numeric codes and drops keys that have no code. decodeKeys restores the names,
 * including for objects inside an array value.
 */
package com.zenvirio.payload.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JsonKeyCodesTest {

    @Test
    public void encodedPayloadDecodesToItsKeysAndDropsUncodedKeys() throws Exception {
        JSONObject payload = new JSONObject()
                .put("userName", "driver1")
                .put("password", "secret")
                .put("noSuchKey", "x");
        JSONObject wire = JsonKeyCodes.encodeKeys(payload);
        assertEquals("driver1", wire.getString("161"));
        // The count is 2 rather than 3, so encoding already dropped noSuchKey, not decoding.
        assertEquals(2, wire.length());

        JSONObject back = JsonKeyCodes.decodeKeys(wire);
        assertEquals("driver1", back.getString("userName"));
        assertEquals("secret", back.getString("password"));
        // Because the uncoded key never reached the wire, nothing brings it back.
        assertFalse(back.has("noSuchKey"));
    }

    @Test
    public void objectArraysAreCodedOneLevelDeep() throws Exception {
        JSONObject payload = new JSONObject().put("driverId", 7)
                .put("eventLog", new JSONArray().put(new JSONObject().put("driverId", 8)));
        JSONObject wire = JsonKeyCodes.encodeKeys(payload);
        // The array comes back as a string that must be parsed again. Its inner object's driverId
        // carries code 28, the same code as at the top level.
        assertEquals(8, new JSONArray(wire.getString("189")).getJSONObject(0).getInt("28"));
        JSONObject back = JsonKeyCodes.decodeKeys(wire);
        // Decoding restores names inside the array's objects too, so 28 becomes driverId again.
        assertEquals(8, new JSONArray(back.getString("eventLog")).getJSONObject(0).getInt("driverId"));
    }
}
