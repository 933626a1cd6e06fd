package rs.lib.mp.unit;

import java.util.HashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;

/**
 * A named choice of one unit per aspect (see UnitAspects). The custom system's units are read from
 * the options with readJson and take effect with apply.
 */
public final class UnitSystem {
    private final String id;
    private final String name;
    private final Map<String, String> units;
    /**
     * Units read by readJson that have not taken effect; apply() moves them into units.
     */
    private final Map<String, String> pending = new HashMap<>();

    public UnitSystem(String id, String name, Map<String, String> units) {
        this.id = id;
        this.name = name;
        // Copied: the given map may be immutable, as Map.of is, and apply() writes into this one.
        this.units = new HashMap<>(units);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUnit(String aspect) {
        return units.get(aspect);
    }

    /**
     * Reads {aspect: unit}; an aspect that is missing keeps its unit.
     */
    public void readJson(JsonObject json) {
        for (String aspect : UnitAspects.NAMES) {
            String unit = JsonHelper.getString(json, aspect);
            // Keys in json that are not aspects in UnitAspects are never read.
            if (unit != null) {
                pending.put(aspect, unit);
            }
        }
    }

    public void apply() {
        // After two readJson calls without apply(), the later value wins for each aspect.
        units.putAll(pending);
        pending.clear();
    }

    /**
     * Writes the units in effect; pending ones from readJson are left out until apply().
     */
    public void writeJson(Map<String, JsonElement> map) {
        for (String aspect : UnitAspects.NAMES) {
            JsonHelper.putString(map, aspect, units.get(aspect));
        }
    }
}
