package yo.lib.gl.stage.landscape;

/**
 * One view of a landscape: its picture's rotation in degrees, a multiple of 90.
 */
public class LandscapeViewInfo {
    private int rotation;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
