package yo.lib.gl.stage;

import rs.lib.gl.GlRenderer;
import rs.lib.gl.texture.TextureAtlasLoadTask;

/**
 * The textures a stage shares among its landscapes: the sky atlas (the sun and the moon), which
 * its host loads before YoStage.init().
 */
public final class YoStageTextureController {
    public final TextureAtlasLoadTask skyAtlasTask;
    /**
     * The task of the pictures the landscapes share, the hearts among them: the sky atlas's.
     */
    public final TextureAtlasLoadTask landscapeShareTask;

    public YoStageTextureController(GlRenderer renderer) {
        skyAtlasTask = new TextureAtlasLoadTask(renderer, "sky/atlas");
        // The same task object, not a second load, so both fields are ready at the same time.
        landscapeShareTask = skyAtlasTask;
    }

    public void dispose() {
        // One cancel covers both fields.
        skyAtlasTask.cancel();
    }
}
