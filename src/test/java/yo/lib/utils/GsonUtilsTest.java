/*
 * Checks that GsonUtils.fromJson fills a plain class by its field names, reads a generic list of
 * maps through a TypeToken, and returns null for cut-off JSON instead of throwing.
 */
package yo.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsonUtilsTest {
    static final class City {
        String name;
        double latitude;
    }

    @Test
    public void readsClassesAndTypesAndGivesNullForBrokenJson() {
        City city = GsonUtils.fromJson("{\"name\": \"Oxford\", \"latitude\": 51.75}", City.class);
        assertEquals("Oxford", city.name);
        assertEquals(51.75, city.latitude, 0);
        List<Map<String, Integer>> list = GsonUtils.fromJson("[{\"a\": 1}]", new TypeToken<List<Map<String, Integer>>>() {
        });
        assertEquals(1, (int) list.get(0).get("a"));
        // The text stops after the first key, so parsing fails and the helper must return null.
        assertNull(GsonUtils.fromJson("{\"name\": ", City.class));
    }
}
