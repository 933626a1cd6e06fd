package rs.lib.mp.display;

/**
 * Where a touch went down or was last seen, in stage coordinates.
 */
public class TouchPoint {
    public float x;
    public float y;

    /**
     * Stage coordinates, which are also the surface's.
     */
    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
