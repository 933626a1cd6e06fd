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

    /**
     * The horizon's y in the land's pixels, from the manifest; NaN when it gives none.
     */
    public float getSkyHorizonLevel() {
        LandscapeView view = getView();
        // NaN when there is no view or the view has no info; test it with Float.isNaN, since NaN
        // compares false to everything.
        return view == null || view.getInfo() == null ? Float.NaN : view.getInfo().getManifest().getHorizonLevel();
    }

    /**
     * Stage pixels per land pixel, as the view shows the land now.
     */
    public float getScale() {
        // Takes element 0 of the world matrix as the scale; 1 while the land has no display
        // object.
        return getDob() == null ? 1 : getDob().getWorldMatrix()[0];
    }
}
