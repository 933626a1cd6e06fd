package rs.lib.mp.display;

import rs.lib.gl.GlRenderer;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.ui.style.Theme;

/**
 * The root of the scene graph that a renderer draws, as large as its surface. It lives on the
 * renderer's thread: touches reach it there, first the objects they hit, then its motion
 * listeners.
 */
public class Stage extends Container {
    private final GlRenderer renderer;
    private final InteractionManager interactionManager = new InteractionManager(this);
    private final Signal<StageMotionEvent> onMotion = new Signal<>();
    private final Theme theme = new Theme();

    public Stage(GlRenderer renderer) {
        this.renderer = renderer;
        // Marks the root as being on a stage from the start, before any child is added.
        setStage(this);
    }

    public GlRenderer getRenderer() {
        return renderer;
    }

    public ThreadController getThreadController() {
        return renderer.getThreadController();
    }

    public InteractionManager getInteractionManager() {
        return interactionManager;
    }

    public Signal<StageMotionEvent> getOnMotion() {
        return onMotion;
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * The theme, under the name the stage screen reads it by.
     */
    public Theme getUiManager() {
        return theme;
    }

    public boolean isPortrait() {
        // A square surface counts as portrait.
        return getHeight() >= getWidth();
    }

    public void renderStage(GlRenderer renderer) {
        // Starts from the identity transform, full alpha 1 and no colour transform, so the stage
        // draws in surface coordinates.
        render(renderer, new float[]{1, 0, 0, 1, 0, 0}, 1, null);
    }

    /**
     * Runs on the renderer's thread with a copy of the surface's touch.
     */
    public void handleTouchEvent(android.view.MotionEvent event, long time) {
        StageMotionEvent e = new StageMotionEvent(event, time);
        // Objects under the touch get it before the motion listeners. The listeners then receive
        // this same event object.
        interactionManager.process(e);
        onMotion.dispatch(e);
    }
}
