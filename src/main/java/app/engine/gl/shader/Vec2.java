package app.engine.gl.shader;

/**
 * A 2D vector over a float array that can be handed to a shader.
 */
public class Vec2 {
    private final float[] values;

    public Vec2() {
        this(0, 0);
    }

    public Vec2(float x, float y) {
        values = new float[]{x, y};
    }

    public float[] getValues() {
        // Returned without copying, so writes to it change this vector.
        return values;
    }

    public float getX() {
        return values[0];
    }

    public float getY() {
        return values[1];
    }

    /**
     * Rotated by the angle in degrees, counterclockwise with y up.
     */
    public Vec2 rotate(float degrees) {
        double r = Math.toRadians(degrees);
        float cos = (float) Math.cos(r);
        float sin = (float) Math.sin(r);
        // Rotating (1, 0) by 90 gives about (0, 1).
        return new Vec2(values[0] * cos - values[1] * sin, values[0] * sin + values[1] * cos);
    }

    public Vec2 scale(float k) {
        return new Vec2(values[0] * k, values[1] * k);
    }

    public Vec2 add(Vec2 v) {
        return new Vec2(values[0] + v.values[0], values[1] + v.values[1]);
    }

    /**
     * Makes this vector one long, keeping its direction; a zero vector stays.
     */
    public void normalize() {
        // (3, 4) has length 5 and becomes (0.6, 0.8). Unlike the other methods, this changes the
        // vector in place.
        float length = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1]);
        if (length > 0) {
            values[0] /= length;
            values[1] /= length;
        }
    }
}
