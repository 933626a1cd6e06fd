package app.engine.gl.shader;

/**
 * A 4D vector over a float array that can be handed to a shader, also used as a 2x2 matrix.
 */
public class Vec4 {
    public static final Factory factory = new Factory();

    private final float[] values;

    public Vec4() {
        this(0, 0, 0, 0);
    }

    public Vec4(float x, float y, float z, float w) {
        values = new float[]{x, y, z, w};
    }

    public Vec4(Vec2 xy, Vec2 zw) {
        this(xy.getX(), xy.getY(), zw.getX(), zw.getY());
    }

    public float[] getValues() {
        // Returned without copying, so writes to it change this vector.
        return values;
    }

    public float get(int i) {
        return values[i];
    }

    public Vec4 add(Vec4 v) {
        return new Vec4(values[0] + v.values[0], values[1] + v.values[1], values[2] + v.values[2], values[3] + v.values[3]);
    }

    public Vec4 scale(float k) {
        return new Vec4(values[0] * k, values[1] * k, values[2] * k, values[3] * k);
    }

    /**
     * Subtracts k from every component: (1, 2, 3, 4) minus 1 gives (0, 1, 2, 3).
     */
    public Vec4 subtract(float k) {
        return new Vec4(values[0] - k, values[1] - k, values[2] - k, values[3] - k);
    }

    public static final class Factory {
        /**
         * The 2x2 matrix, column by column, that rotates by the angle in degrees.
         */
        public Vec4 rotation(float degrees) {
            double r = Math.toRadians(degrees);
            float cos = (float) Math.cos(r);
            float sin = (float) Math.sin(r);
            // Columns (cos, sin) and (-sin, cos), in column-major order. At 90 degrees this gives
            // about (0, 1, -1, 0).
            return new Vec4(cos, sin, -sin, cos);
        }
    }
}
