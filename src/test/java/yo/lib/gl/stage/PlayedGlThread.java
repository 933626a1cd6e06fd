package yo.lib.gl.stage;

import android.opengl.GLSurfaceView;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadow.api.Shadow;

/**
 * GLSurfaceView for the tests and the start, which play its GL thread on the thread that draws
 * the renderer's frames: an event queued for the GL thread (a touch) waits until the player runs
 * it before its next frame, as the GL thread does, instead of running on Robolectric's own thread.
 */
@Implements(GLSurfaceView.class)
public class PlayedGlThread extends ShadowGLSurfaceView {
    /**
     * A concurrent queue, so events may be added from any thread while the player drains it.
     */
    private final ConcurrentLinkedQueue<Runnable> queued = new ConcurrentLinkedQueue<>();

    /**
     * Only queues the event. It runs when runQueued is next called for this view, never here.
     */
    @Implementation
    protected void queueEvent(Runnable event) {
        queued.add(event);
    }

    /**
     * Runs the events queued for the view's GL thread, on this thread.
     */
    public static void runQueued(GLSurfaceView view) {
        PlayedGlThread thread = Shadow.extract(view);
        // Polls until the queue is empty, so an event queued by a running event runs in this same
        // pass.
        for (Runnable event; (event = thread.queued.poll()) != null; ) {
            event.run();
        }
    }
}
