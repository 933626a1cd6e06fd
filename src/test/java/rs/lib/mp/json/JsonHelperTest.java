/*
 * Round-trips a tree of kotlinx JsonElements through JsonHelper. Values are put into a
 * LinkedHashMap, wrapped as a JsonObject, printed and parsed back, then read by key or by
 * slash-separated path. The other tests pin the edge rules. Writers drop the key for null, NaN or
 * default values. Readers give the supplied default, NaN or null for missing, null or unparsable
 * input.
 */
package rs.lib.mp.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import org.junit.Test;

public class JsonHelperTest {
    @Test
    public void writesAndReadsTree() {
        Map<String, JsonElement> root = new LinkedHashMap<>();
        JsonHelper.putString(root, "name", "Oxford");
        JsonHelper.putInt(root, "count", 3);
        JsonHelper.putDouble(root, "lat", 51.75);
        // The value is written only when it differs from the default, false here, so true is
        // stored.
        JsonHelper.putBooleanOrRemove(root, "home", true, false);
        // createNestedMap is reached through INSTANCE rather than statically. The map it returns
        // is what ends up under "info".
        Map<String, JsonElement> child = JsonHelper.INSTANCE.createNestedMap(root, "info");
        JsonHelper.putString(child, "id", "gn:2640729");

        String text = JsonHelper.toJsonString(new JsonObject(root));
        JsonElement read = JsonHelper.parseElement(text);
        assertEquals("Oxford", JsonHelper.getString(read, "name"));
        assertEquals(3, JsonHelper.getIntOr(read, "count", 0));
        assertEquals(51.75, JsonHelper.getDouble(read, "lat"), 0);
        assertTrue(JsonHelper.getBooleanOr(read, "home", false));
        assertEquals("gn:2640729", JsonHelper.getString(JsonHelper.getObjectAtPath(read, "info"), "id"));
    }

    @Test
    public void writersRemoveDefaultsAndMissingValues() {
        Map<String, JsonElement> root = new LinkedHashMap<>();
        JsonHelper.putString(root, "a", "x");
        // Writing null over an existing key removes "a".
        JsonHelper.putString(root, "a", null);
        JsonHelper.putBooleanOrRemove(root, "b", false, false);
        // NaN is not written. Together with the two lines above, this leaves the map empty.
        JsonHelper.putDouble(root, "c", Double.NaN);
        assertTrue(root.isEmpty());
        assertEquals("null", JsonHelper.toJsonString(null));
    }

    @Test
    public void readersGiveDefaultsForMissingKeys() {
        JsonElement e = JsonHelper.parseElement("{\"s\":null}");
        // A JSON null counts as missing, so the default "d" comes back.
        assertEquals("d", JsonHelper.getStringOr(e, "s", "d"));
        assertEquals(7, JsonHelper.getIntOr(e, "none", 7));
        assertTrue(Double.isNaN(JsonHelper.getDouble(e, "none")));
        assertFalse(JsonHelper.hasProperty(e, "none"));
        assertNull(JsonHelper.parseOrNull("{broken"));
    }

    @Test
    public void pathGivesTheValueItNames() {
        JsonElement e = JsonHelper.parseElement("{\"server\": {\"name\": \"Oxford\"}}");
        // The path is split on "/" and walked through the nested objects down to the primitive.
        assertEquals(JsonElementKt.JsonPrimitive("Oxford"), JsonHelper.getElementByPath(e, "server/name"));
    }
}
