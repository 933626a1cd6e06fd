package rs.lib.util;

public final class MathUtil {
    private MathUtil() {
    }

    /**
     * Maps v from [a, b] onto [c, d], clamped to [c, d]: 7 in [2, 12] onto [0, 100] gives 50.
     */
    public static float mapRange(float v, float a, float b, float c, float d) {
        // a > b works and inverts the mapping; a == b makes t NaN, and so the result.
        float t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return c + (d - c) * t;
    }
}
