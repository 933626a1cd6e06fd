package rs.lib.mp.unit;

/**
 * The quantities that a unit system gives a unit for.
 */
public final class UnitAspects {
    /**
     * readJson and writeJson go through the aspects in this order.
     */
    public static final String[] NAMES = {"temperature", "windSpeed", "pressure", "pressureLevel", "distance", "rainRate"};
}
