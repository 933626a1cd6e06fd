package rs.lib.mp.unit;

import java.util.Map;

/**
 * The unit system the app shows values in.
 */
public final class UnitManager {
    private static final UnitSystem METRIC = new UnitSystem("metric", "Metric", Map.of(
            "temperature", "c", "windSpeed", "mps", "pressure", "hpa", "pressureLevel", "sea",
            "distance", "km", "rainRate", "mmph"));

    public static UnitSystem getCurrentSystem() {
        return METRIC;
    }
}
