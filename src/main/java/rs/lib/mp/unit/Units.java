/*
 * Holds a fixed registry of three unit systems in insertion order, with metric selected when the
 * class loads; select switches the one shared selection. Unit names map short codes to display
 * text.
 */
package rs.lib.mp.unit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The unit systems by id, the selected one, and the names of the units.
 */
public final class Units {
    /**
     * getName returns a code missing here unchanged, so "kn" gives "kn".
     */
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("c", "°C"), Map.entry("mps", "m/s"), Map.entry("hpa", "hPa"), Map.entry("sea", "sea level"),
            Map.entry("km", "km"), Map.entry("mmph", "mm/h"), Map.entry("f", "°F"), Map.entry("mph", "mph"),
            Map.entry("inhg", "inHg"), Map.entry("mile", "mile"), Map.entry("inph", "in/h"));
    private static final Map<String, String> METRIC = Map.of(
            "temperature", "c", "windSpeed", "mps", "pressure", "hpa", "pressureLevel", "sea",
            "distance", "km", "rainRate", "mmph");
    private static final Map<String, UnitSystem> SYSTEMS = new LinkedHashMap<>();
    private static UnitSystem selected;

    static {
        add(new UnitSystem("metric", "Metric", METRIC));
        add(new UnitSystem("us", "Imperial", Map.of(
                "temperature", "f", "windSpeed", "mph", "pressure", "inhg", "pressureLevel", "sea",
                "distance", "mile", "rainRate", "inph")));
        // The custom system starts with the metric units; UnitSystem copies the map, so later
        // changes to custom leave metric untouched.
        add(new UnitSystem("custom", "Custom", METRIC));
        // Must follow the adds, since the lookup needs the registry filled.
        selected = SYSTEMS.get(getDefaultId());
    }

    private Units() {
    }

    private static void add(UnitSystem system) {
        SYSTEMS.put(system.getId(), system);
    }

    public static String getName(String unit) {
        return NAMES.getOrDefault(unit, unit);
    }

    public static String getDefaultId() {
        return "metric";
    }

    /**
     * The system with this id, null when there is none.
     */
    public static UnitSystem get(String id) {
        return SYSTEMS.get(id);
    }

    public static UnitSystem getSelected() {
        return selected;
    }

    public static void select(String id) {
        UnitSystem system = SYSTEMS.get(id);
        if (system == null) {
            // An unknown id throws and leaves the previous selection in place.
            throw new IllegalArgumentException("Unknown unit system, id=" + id);
        }
        selected = system;
    }
}
