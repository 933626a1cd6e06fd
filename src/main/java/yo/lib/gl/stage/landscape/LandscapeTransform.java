package yo.lib.gl.stage.landscape;

/**
 * How a landscape view shows its content: zoomed by scale (1 fits the view) and shifted by x and y
 * pixels.
 */
public class LandscapeTransform {
    public float scale = 1;
    public float x;
    public float y;

    public LandscapeTransform() {
    }

    /**
     * Copies the three values, so the two transforms change independently afterwards.
     */
    public LandscapeTransform(LandscapeTransform transform) {
        assign(transform);
    }

    public void assign(LandscapeTransform transform) {
        scale = transform.scale;
        x = transform.x;
        y = transform.y;
    }

    @Override
    public String toString() {
        return "scale=" + scale + ", x=" + x + ", y=" + y;
    }
}
