package yo.lib.gl.stage.landscape;

/**
 * One view of a landscape: its picture's rotation in degrees, a multiple of 90.
 */
public class LandscapeViewInfo {
    private int rotation;
    private int hudConflictLevel = -1;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * The land's y, in its pixels, below which the HUD's text is hard to read over the picture;
     * -1 for none.
     */
    public int getHudConflictLevel() {
        return hudConflictLevel;
    }

    public void setHudConflictLevel(int level) {
        hudConflictLevel = level;
    }
}
