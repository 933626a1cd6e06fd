/*
 * Pins small helper rules: null-safe equality, power-of-two flooring, lenient number parsing,
 * whole-stream reading, order-keeping map copies, debug-only null checks, weighted random picks,
 * time-interval seeds, float ranges and direction arithmetic. Each assertion fixes the result for
 * one input, including edge inputs such as 0, null and unparsable text.
 */
package rs.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import rs.lib.mp.DebugFlags;
import rs.lib.mp.Direction;
import rs.lib.mp.FloatRange;
import rs.lib.mp.collections.IndexedMap;

public class UtilitiesTest {
    @Test
    public void miscRules() {
        assertTrue(MiscUtils.equalsNullSafe(null, null));
        assertFalse(MiscUtils.equalsNullSafe("a", null));
        // The largest power of two not above 10 is 8.
        assertEquals(8, MiscUtils.floorPowerOfTwo(10));
        // 0 gives 1, not 0.
        assertEquals(1, MiscUtils.floorPowerOfTwo(0));
        assertEquals(0, MiscUtils.parseIntOrZero("x"));
        assertTrue(Float.isNaN(MiscUtils.parseFloatOrNaN(null)));
        assertEquals("abc", MiscUtils.readStreamToString(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))));

        IndexedMap<String, Integer> map = new IndexedMap<>();
        map.put("b", 1);
        map.put("a", 2);
        // Putting "b" again keeps its first position but takes the new value 3. The copy keeps
        // that order and that value.
        map.put("b", 3);
        IndexedMap<String, Integer> copy = MiscUtils.copyIndexedMap(map);
        assertEquals(Arrays.asList("b", "a"), copy.getKeys());
        assertEquals(Integer.valueOf(3), copy.get("b"));
    }

    @Test
    public void readsTheWholeStreamBeyondWhatIsAvailable() {
        // available() on a SequenceInputStream reports only its current part, so the reader must
        // keep going until end of stream to get all of "abc".
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("c".getBytes(StandardCharsets.UTF_8)));
        assertEquals("abc", MiscUtils.readStreamToString(in));
    }

    @Test
    public void debugChecksFailOnlyWhenEnabled() {
        MiscUtils.failIfNullInDebug(null, "off");
        // debugChecks is static. The finally below switches it back off for other tests.
        DebugFlags.debugChecks = true;
        try {
            MiscUtils.failIfNullInDebug(null, "on");
            throw new AssertionError("no failure");
        } catch (RuntimeException expected) {
            assertEquals("on", expected.getMessage());
        } finally {
            DebugFlags.debugChecks = false;
        }
    }

    @Test
    public void randomRules() {
        // A weight of 0 is never chosen, so "b" wins every time.
        assertEquals("b", RandomUtils.pickWeightedNoSeed(Arrays.asList(
                new ProbabilityCode(0f, () -> "a"), new ProbabilityCode(1f, () -> "b"))));
        // 03:30 UTC starts the 7th half-hour of the day
        long time = 1700000000000L - 1700000000000L % 86400000L + 12600000L;
        // 12600000 ms is 210 minutes, which is interval 7 of 30 minutes. The seed is that index
        // divided by 1440.
        assertEquals(7f / 1440f, RandomUtils.minuteIntervalSeed(time, 30f), 1e-6f);
        FloatRange range = new FloatRange(2f, 4f);
        for (int i = 0; i < 20; i++) {
            float v = RandomUtils.randomFloatFromRange(range);
            // Twenty draws all fall inside the inclusive range 2 to 4.
            assertTrue(v >= 2f && v <= 4f);
        }
        assertEquals(3f, range.getCenter(), 0f);
    }

    @Test
    public void directions() {
        assertEquals(2, Direction.opposite(1));
        assertEquals(3, Direction.opposite(4));
        assertEquals(0, Direction.opposite(7));
        assertEquals(-1, Direction.sign(3));
        assertEquals(1, Direction.sign(2));
    }
}
