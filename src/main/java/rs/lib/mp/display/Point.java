/*
 * A mutable 2D coordinate; set changes it in place and returns it, so conversions can fill a Point
 * the caller supplies.
 */
package rs.lib.mp.display;

/**
 * A point in a display object's coordinates.
 */
public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
