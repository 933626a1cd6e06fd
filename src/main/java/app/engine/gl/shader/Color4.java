/*
 * Every operation works component by component, alpha included, and returns a new Color4, so a
 * colour never changes after it is built.
 */
package app.engine.gl.shader;

/**
 * An RGBA colour with components from 0 to 1.
 */
public class Color4 {
    private final float[] values;

    /**
     * From 0xRRGGBB, opaque.
     */
    public Color4(int color) {
        // The top byte is ignored; for example 0xFF8000 gives (1, 128/255 ≈ 0.502, 0, 1).
        this(new float[]{(color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, 1});
    }

    public Color4(float[] rgba) {
        // The copy keeps later writes to the caller's array out of this colour.
        values = rgba.clone();
    }

    public float get(int i) {
        return values[i];
    }

    public Color4 multiply(Color4 c) {
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) v[i] = values[i] * c.values[i];
        return new Color4(v);
    }

    public Color4 scale(float k) {
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) v[i] = values[i] * k;
        return new Color4(v);
    }

    /**
     * There is no clamping, so sums can go above 1.
     */
    public Color4 add(Color4 c) {
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) v[i] = values[i] + c.values[i];
        return new Color4(v);
    }
}
