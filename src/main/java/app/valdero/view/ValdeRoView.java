/*
 * GL surface view that requests an OpenGL ES 2 context and renders continuously through a
 * GlRenderer; when the renderer reports creation it sets created and dispatches a "created" event
 * on events. release detaches and disposes the renderer, leaving the field null.
 */
package app.valdero.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

import rs.lib.mp.event.EventDispatcher;
import rs.lib.gl.GlRenderer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class ValdeRoView extends GLSurfaceView {
    /**
     * Kept in a field so release removes the same listener instance that was added.
     */
    private EventListener createdListener = (EventListener<Event>) event -> onCreated(event);

    public ValdeRoView(Context context) {
        super(context);
        // Must come before setRenderer for GLSurfaceView to use this client version.
        setEGLContextClientVersion(2);
        this.renderer = new GlRenderer(this, "valdero");
        this.renderer.onCreated.add(this.createdListener);
        setRenderer(this.renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    private void onCreated(Event event) {
        this.created = true;
        this.events.dispatch(new Event("created"));
    }

    public void release() {
        this.renderer.onCreated.remove(this.createdListener);
        this.renderer.dispose();
        this.renderer = null;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (paused) {
            paused = false;
        }
        super.onResume();
    }

    private boolean paused = false;
    public boolean created = false;
    public EventDispatcher events = new EventDispatcher();
    public GlRenderer renderer;
}
