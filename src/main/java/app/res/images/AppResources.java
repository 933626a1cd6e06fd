package app.res.images;

import rs.lib.gl.texture.TextureAtlas;

/**
 * The pictures the app's HUD draws with: uiAtlas, set once the stage's atlas has loaded.
 */
public final class AppResources {
    private static final AppResources instance = new AppResources();

    /**
     * Starts as null, so code that draws before the atlas loads must check it.
     */
    public TextureAtlas uiAtlas;

    private AppResources() {
    }

    public static AppResources getInstance() {
        return instance;
    }
}
