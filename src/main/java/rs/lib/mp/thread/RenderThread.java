package rs.lib.mp.thread;

/**
 * A thread that runs once a frame, such as the GL thread.
 */
public interface RenderThread {
    /**
     * Asks for a frame, in which the posted actions are run.
     */
    void requestRender();
}
