package mobile.app.view;

import android.content.Context;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.lib.gl.stage.YoGLSurfaceView;

/**
 * The main screen's GL view: its renderer draws the stage. onGlStart tells, on the GL thread,
 * that the surface is there.
 */
public final class GlView extends YoGLSurfaceView {
    public final Signal<Event> onGlStart = new Signal<>();

    public GlView(Context context) {
        super(context);
    }

    @Override
    protected void doGlSurfaceCreated() {
        // Listeners run on the GL thread, once the surface can be used.
        onGlStart.dispatch(Event.create());
    }
}
