package app.engine.gl.shader;

/**
 * The shaders' smoothstep and mix on the CPU side.
 */
public final class WaveMath {
    public static final WaveMath helper = new WaveMath();

    private WaveMath() {
    }

    /**
     * Hermite smoothing of t in [0, 1]: 3t² - 2t³.
     */
    public float smooth(float t) {
        // t outside [0, 1] is not clamped: smooth(0.5) gives 0.5, and smooth(2) gives -4.
        return t * t * (3 - 2 * t);
    }

    public float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
