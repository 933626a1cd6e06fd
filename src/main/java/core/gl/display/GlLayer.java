package core.gl.display;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;

/**
 * A display object that draws itself with its own GL programs. doInit() runs once on the GL
 * thread, before its first frame on a stage; doRender() then runs each frame.
 */
public class GlLayer extends DisplayObject {
    private boolean glInitialized;

    public boolean isGlInitialized() {
        return glInitialized;
    }

    public void doInit() {
    }

    @Override
    public void doRender(float[] transform) {
    }

    @Override
    protected void onStageChange(Stage stage) {
        // The flag makes doInit run once, even if the layer leaves and rejoins a stage. A null
        // stage does nothing.
        if (stage != null && !glInitialized) {
            glInitialized = true;
            doInit();
        }
    }

    /**
     * Binds the texture's base to the texture unit, sampled with the filtering level (0 nearest,
     * 1 linear, 2 mipmapped).
     */
    public void bindBaseTexture(Texture texture, int filtering, int unit) {
        // Filtering is set before the bind. getBaseTexture may first upload pending pixels.
        texture.getBaseTexture().setFiltering(filtering);
        texture.getBaseTexture().bind(unit);
    }
}
