package rs.lib.mp.unit;

/**
 * The unit system the app shows values in: the one selected in Units.
 */
public final class UnitManager {
    private UnitManager() {
    }

    public static UnitSystem getCurrentSystem() {
        // Units.select changes what this returns; it is never null once Units has loaded.
        return Units.getSelected();
    }
}
