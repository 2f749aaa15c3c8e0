/*
 * Checks that the JsonUtils getters fall back to the given default when a key is missing, holds
 * JSON null, or holds a value of another type.
 */
package com.cylavik.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void missingNullOrMistypedKeysGiveTheDefault() throws Exception {
        // Holds a null, a string, a number and an object, one for each fallback case.
        JSONObject json = new JSONObject("{\"phone\":null,\"mode\":\"auto-accept\",\"price\":12,\"param\":{}}");
        // JSON null comes back as Java null, not as the text "null".
        assertNull(JsonUtils.getString(json, "phone"));
        assertNull(JsonUtils.getString(json, "missing"));
        assertEquals("d", JsonUtils.getString(json, "missing", "d"));
        // The string "auto-accept" under mode is not an int, so the default 10 is returned.
        assertEquals(10, JsonUtils.getInt(json, "mode", 10));
        assertEquals(Integer.valueOf(10), JsonUtils.getInteger(json, "missing", 10));
        // An integer 12 is accepted where a Double is asked for.
        assertEquals(Double.valueOf(12), JsonUtils.getValue(json, "price", (Double) null));
        assertNull(JsonUtils.getValue((JSONObject) null, "km", (Double) null));
        assertNull(JsonUtils.getValue(json, "mode", (Integer) null));
        assertTrue(JsonUtils.getValue(json, "missing", true));
        assertNull(JsonUtils.getJSONObject(json, "missing"));
        // getJSONArray returns the given default, here null, while getJsonArray returns an empty
        // array.
        assertNull(JsonUtils.getJSONArray(json, "missing", null));
        assertEquals(0, JsonUtils.getJsonArray(json, "missing").length());
    }
}
