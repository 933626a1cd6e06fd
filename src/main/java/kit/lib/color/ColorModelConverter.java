/*
 * Converts packed RGB ints to HSL and back using chroma formulas. colorToHsl fills a caller's
 * HslColor so the object can be reused, and hslToColor packs rounded channels without alpha.
 */
package kit.lib.color;

/**
 * Converts 0xRRGGBB colours to HSL and back.
 */
public final class ColorModelConverter {
    private ColorModelConverter() {
    }

    /**
     * Fills out and returns it.
     */
    public static HslColor colorToHsl(int color, HslColor out) {
        float r = (color >> 16 & 255) / 255f;
        float g = (color >> 8 & 255) / 255f;
        float b = (color & 255) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2;
        float d = max - min;
        float h = 0;
        float s = 0;
        // A grey (d = 0) keeps hue and saturation at 0 and skips both divisions by d.
        if (d > 0) {
            s = d / (1 - Math.abs(2 * l - 1));
            if (max == r) {
                // Adding 6 before % 6 keeps the hue non-negative. For example, 0xFF0080 gives (0 -
                // 0.502) + 6 = 5.498, which is about 330 degrees.
                h = 60 * (((g - b) / d + 6) % 6);
            } else if (max == g) {
                h = 60 * ((b - r) / d + 2);
            } else {
                h = 60 * ((r - g) / d + 4);
            }
        }
        out.setHue(h);
        out.setSaturation(s);
        out.setLightness(l);
        return out;
    }

    public static int hslToColor(HslColor hsl) {
        float l = hsl.getLightness();
        float c = (1 - Math.abs(2 * l - 1)) * Math.min(1, hsl.getSaturation());
        float hp = hsl.getHue() / 60;
        float x = c * (1 - Math.abs(hp % 2 - 1));
        float r = 0, g = 0, b = 0;
        // The cast binds before %, so hue 360 gives sextant 6 % 6 = 0, the same as hue 0.
        switch ((int) hp % 6) {
            case 0: r = c; g = x; break;
            case 1: r = x; g = c; break;
            case 2: g = c; b = x; break;
            case 3: g = x; b = c; break;
            case 4: r = x; b = c; break;
            default: r = c; b = x; break;
        }
        float m = l - c / 2;
        // Red at (0, 1, 0.5) gives c = 1, x = 0 and m = 0, so the result is 0xFF0000.
        return Math.round((r + m) * 255) << 16 | Math.round((g + m) * 255) << 8 | Math.round((b + m) * 255);
    }
}
