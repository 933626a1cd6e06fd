package rs.lib.mp.unit;

import java.util.Map;

/**
 * The units the app shows, by id.
 */
public final class Units {
    private static final Map<String, String> NAMES = Map.of(
            "c", "°C", "mps", "m/s", "hpa", "hPa", "sea", "sea level", "km", "km", "mmph", "mm/h");

    /**
     * The unit's display name; the id itself for an unknown unit.
     */
    public static String getName(String unit) {
        return NAMES.getOrDefault(unit, unit);
    }
}
