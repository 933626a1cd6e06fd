package kit.lib.color;

/**
 * Colours as 0xAARRGGBB ints. Blends work on red, green and blue; the result's alpha is 0 unless
 * stated.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    private static int channel(int color, int shift) {
        // Masking after the shift drops the sign bits that an alpha of 0x80 or more brings.
        return color >> shift & 255;
    }

    private static int rgb(float r, float g, float b) {
        return clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(float v) {
        // Rounds, then clamps to 0..255, so a t outside 0..1 can't spill into the next channel.
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * From from (t = 0) to to (t = 1).
     */
    public static int interpolate(int from, float t, int to) {
        // Same as mix, with the arguments in another order.
        return mix(from, to, t);
    }

    public static int mix(int from, int to, float t) {
        float[] c = new float[3];
        for (int i = 0; i < 3; i++) {
            // Shifts 16, 8, 0 give red, green, blue.
            int shift = 16 - 8 * i;
            // Halfway from 0 to 255 is 127.5, rounded to 128.
            c[i] = channel(from, shift) + (channel(to, shift) - channel(from, shift)) * t;
        }
        return rgb(c[0], c[1], c[2]);
    }

    /**
     * Each channel of a times that of b, over 255: white leaves a colour as it is.
     */
    public static int multiply(int a, int b) {
        return rgb(channel(a, 16) * channel(b, 16) / 255f, channel(a, 8) * channel(b, 8) / 255f,
                channel(a, 0) * channel(b, 0) / 255f);
    }

    /**
     * The colour with its alpha set from 0 to 1.
     */
    public static int setAlpha(int color, float alpha) {
        // alpha is clamped to 0..1; red, green and blue are kept.
        return (color & 0xffffff) | clamp(alpha * 255) << 24;
    }

    /**
     * "#RRGGBB", "#AARRGGBB" or the same with "0x" or no prefix; the default for anything else.
     */
    public static int parseColor(String text, int defaultColor) {
        if (text == null) return defaultColor;
        // Only a lower-case "0x" prefix is stripped.
        String hex = text.startsWith("#") ? text.substring(1) : text.startsWith("0x") ? text.substring(2) : text;
        // Six digits give alpha 0.
        if (hex.length() != 6 && hex.length() != 8) return defaultColor;
        try {
            // Parsed as long so eight digits above 0x7FFFFFFF fit; the cast keeps the low 32 bits,
            // so "FF000000" has alpha 255.
            return (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }
}
