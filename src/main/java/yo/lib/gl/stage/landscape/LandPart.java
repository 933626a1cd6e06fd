package yo.lib.gl.stage.landscape;

/**
 * The land of a landscape: the top part, its content the "land" container of the view, which
 * holds the landscape's picture of the given size in pixels.
 */
public class LandPart extends LandscapePart {
    private final int width;
    private final int height;

    public LandPart(int width, int height) {
        super("land");
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
