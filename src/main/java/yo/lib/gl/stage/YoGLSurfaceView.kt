/*
 * A GLSurfaceView base that creates a GlRenderer, sets up EGL and copies touch input to the
 * renderer's stage on the GL thread. Subclasses implement doGlSurfaceCreated, which runs when the
 * renderer reports the surface before onSurfaceCreated dispatches. With AppLog.skipGlPause the
 * real GL pause waits until the renderer reports a paused render, and isSuperPause tells onResume
 * whether one happened. dispose detaches the listeners and frees the renderer.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent

import lib.core.AppLog
import rs.lib.mp.display.Stage
import rs.lib.mp.display.TouchEvent
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.event.EventDispatcher

import rs.lib.gl.GlRenderer
import rs.lib.mp.Platform
import rs.lib.mp.event.EventListener as Listener
import rs.lib.mp.event.Event as SurfaceEvent

/**
 * Base android.opengl.GLSurfaceView.
 * Owns the renderer and passes touch events to its stage.
 */
abstract class YoGLSurfaceView : GLSurfaceView {
    @JvmField
    val renderer: GlRenderer
    /**
     * Set by onPause and cleared by onResume; onPausedRender reads it to decide on the deferred
     * pause.
     */
    private var myIsPaused: Boolean = false
    @JvmField
    var isSurfaceCreated: Boolean = false
    /**
     * True only while the GL thread is paused through the deferred path; onResume clears it after
     * resuming.
     */
    @JvmField
    var isSuperPause: Boolean = false
    val c: Context
    @JvmField
    val onSurfaceCreated = EventDispatcher<SurfaceEvent>()
    @JvmField
    val onTouch = EventDispatcher<TouchEvent>()

    val isPaused: Boolean
        get() = myIsPaused
    protected val stage: Stage
        get() = renderer.stage as Stage
    val threadController: ThreadController
        get() = renderer.getThreadController()

    constructor(c: Context) : super(c) {
        this.c = c

        renderer = GlRenderer(this, "app")

        setEGLContextClientVersion(2)
        renderer.onPausedRender.add(onPausedRender)
        renderer.debugMode = AppLog.debugMode
        renderer.onGlSurfaceCreated.add(onGlSurfaceCreatedHandler)
        try {
            // Asks for 8-bit RGBA, no depth buffer and 1 stencil bit; a failure is only logged.
            super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
        } catch (e: Exception) {
            AppLog.error(e)
        }

        // Must come after the EGL version and config calls, since GLSurfaceView rejects those once
        // a renderer is set.
        setRenderer(renderer)
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        if (AppLog.preserveGlContextOnPause) {
            setPreserveEGLContextOnPause(true)
        }
    }

    fun dispose() {
        // The thread controller is disposed only if the surface was created.
        if (isSurfaceCreated) {
            renderer.getThreadController().dispose(true)
        }
        doDispose()
        renderer.onPausedRender.remove(onPausedRender)
        renderer.onGlSurfaceCreated.remove(onGlSurfaceCreatedHandler)
        renderer.dispose()
    }

    protected open fun doDispose() {}

    fun onAppActivityResume() {
        AppLog.log("AppGlSurface.onAppActivityResume()")
    }

    protected abstract fun doGlSurfaceCreated()

    override fun onPause() {
        myIsPaused = true
        if (!AppLog.skipGlPause) {
            super.onPause()
        }
    }

    override fun onResume() {
        if (myIsPaused) {
            myIsPaused = false
        }
        // The GL thread was not paused, so there is nothing to resume
        if (AppLog.skipGlPause && !isSuperPause) {
            return
        }
        super.onResume()
        isSuperPause = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Platform.getInstance().onUserInteraction()

        // A copy is queued because the GL thread uses it after this method returns; both paths of
        // the block recycle it.
        val glEvent = MotionEvent.obtain(event)
        // Taken on the UI thread, so the stage gets the input time rather than the time the block
        // runs.
        val timestamp = System.currentTimeMillis()
        queueEvent {
            if (renderer.stage == null) {
                glEvent.recycle()
                return@queueEvent
            }
            stage.handleTouchEvent(glEvent, timestamp)
            glEvent.recycle()
        }
        val result = doTouchEvent(event)
        onTouch.dispatch(TouchEvent(event, System.currentTimeMillis()))
        return result
    }

    protected open fun doTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    private val onPausedRender = object : Listener<Any> {
        override fun onEvent(value: Any) {
            Platform.getInstance().post {
                // Runs on the main thread, so at most one deferred pause happens per paused
                // period.
                if (myIsPaused && AppLog.skipGlPause && !isSuperPause) {
                    isSuperPause = true
                    super@YoGLSurfaceView.onPause()
                }
            }
        }
    }

    private val onGlSurfaceCreatedHandler = object : Listener<Any> {
        override fun onEvent(value: Any) {
            isSurfaceCreated = true
            doGlSurfaceCreated()
            onSurfaceCreated.dispatch(SurfaceEvent("created"))
        }
    }

}
