package yo.lib.gl.stage.landscape;

/**
 * A landscape's description, as its manifest file gives it.
 */
public class LandscapeManifest {
    private final LandscapeViewInfo defaultView = new LandscapeViewInfo();

    public LandscapeViewInfo getDefaultView() {
        return defaultView;
    }
}
