package mobile.app.scene;

import mobile.app.view.GlView;
import mobile.app.view.stage.StageHost;

/**
 * The main screen's GL view and, once the GL thread has made it, what hosts its stage.
 */
public final class StageContext {
    public final GlView glView;
    /**
     * Null until the GL thread sets it; callers must check.
     */
    public StageHost stageHost;

    public StageContext(GlView glView) {
        this.glView = glView;
    }
}
