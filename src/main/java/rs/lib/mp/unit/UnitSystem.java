package rs.lib.mp.unit;

import java.util.Map;

/**
 * A named choice of one unit per aspect (see UnitAspects).
 */
public final class UnitSystem {
    private final String id;
    private final String name;
    private final Map<String, String> units;

    public UnitSystem(String id, String name, Map<String, String> units) {
        this.id = id;
        this.name = name;
        this.units = units;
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
}
