package rs.lib.mp.color;

/**
 * Colour transforms of display objects: 4 multipliers (red, green, blue, alpha), then 4 offsets
 * added after multiplying.
 */
public final class ColorTransformUtil {
    private ColorTransformUtil() {
    }

    /**
     * The identity, which changes no colour.
     */
    public static float[] create() {
        // Multipliers 1 and offsets 0, so every colour comes out unchanged.
        return new float[]{1, 1, 1, 1, 0, 0, 0, 0};
    }
}
