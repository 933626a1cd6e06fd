/*
 * Turns stage touch events into time scrubbing, swipe signals and single or double touch reports.
 * The onAction handlers take motion events. A one-finger drag past the drag threshold locks into
 * one of two modes. Horizontal mode shifts the moment's local time and feeds an inertia helper
 * that keeps stepping time after release; vertical mode raises the vertical swipe signals. A timer
 * armed with the double-tap timeout on each down tells a lone touch, reported on its tick, from a
 * quick second touch. Panning and zooming flags merge into the landscape-transforming state, and
 * start must run before any handler or dispose.
 */
package yo.lib.gl.stage

import android.annotation.SuppressLint
import android.os.Build
import android.view.GestureDetector
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration

import lib.core.AppLog
import kit.core.Constants
import rs.lib.mp.event.Signal
import rs.lib.mp.display.InteractionManager as InteractionManagerImpl
import rs.lib.gl.GlRenderer as PixiRendererImpl
import kit.core.ui.InertiaScrollHelper

import kotlin.math.abs
import kotlin.math.sqrt

import rs.lib.gl.ui.util.DobHelper
import kit.android.AppContext
import rs.lib.util.MiscUtils
import rs.lib.mp.Platform
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Stage
import rs.lib.mp.display.StageMotionEvent
import rs.lib.mp.display.TouchPoint
import rs.lib.mp.event.ConsumableArgs
import rs.lib.mp.event.Signal as ConsumableEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Timer as DetouchTimer

import yo.lib.gl.stage.landscape.LandscapeTransform

class YoStageTouchController(private val yostage: YoStage) {
    internal var isDisposed = false
    internal lateinit var scaleGestureDetector: ScaleGestureDetector
    internal lateinit var simpleGestureDetector: GestureDetector
    private var activePointerId = 0
    private var isMainStarted = false
    var dragTouchPoint: TouchPoint? = null
    internal var isHorizontalDragged = false
    var isVerticalDragged = false
    private lateinit var inertiaScrollHelper: InertiaScrollHelper
    private var isStageMissed = false // touch is not dispatched
    private var isTooManyTouches = false
    private var touchedDob: DisplayObject? = null
    private lateinit var detouchTimer: DetouchTimer
    /**
     * Set on a down that lands while detouchTimer still runs, that is, within the double-tap
     * timeout of the previous down; the following up clears it.
     */
    private var isDoubleTouch = false
    /**
     * Resolved once at construction, so the stage must already exist. Its renderer must be a
     * GlRenderer whose surface view is a YoGLSurfaceView, or construction throws.
     */
    val glView: YoGLSurfaceView = run {
        (checkNotNull(yostage.getStage()).getRenderer() as PixiRendererImpl).getSurfaceView() as YoGLSurfaceView
    }
    internal var isPressed = false
    private var isZooming = false
    @JvmField
    internal var isPanning = false
    internal var isMainPanning = false
    var isLandscapeTransforming = false
        private set
    @JvmField
    var onHorizontalSwipeStart = Signal<Any?>()
    @JvmField
    var onHorizontalSwipeEnd = Signal<Any?>()
    @JvmField
    var onVerticalSwipeStart = Signal<Any?>()
    @JvmField
    var onVerticalSwipeProgress = Signal<StageMotionEvent>()
    @JvmField
    var onVerticalSwipeEnd = Signal<Any?>()
    @JvmField
    var onLandscapeTransformingChange = Signal<Any?>()
    @JvmField
    var onSingleDetouch = Signal<ConsumableArgs>()
    @JvmField
    var onDoubleTouch = ConsumableEvent<ConsumableArgs>()
    val onStageMotion: EventListener<StageMotionEvent> = YoStageTouchControllerOnStageMotionClosure(this)

    /**
     * Inertia steps move the time like a horizontal drag
     */
    private val onInertiaScrollStep: EventListener<ConsumableArgs> = object : EventListener<ConsumableArgs> {
        override fun onEvent(args: ConsumableArgs?) {
            val event = (args as InertiaScrollHelper.InertiaEvent)
            onHorizontalStep(event.delta)
        }
    }
    private val gestureListener: GestureDetector.SimpleOnGestureListener = YoStageTouchControllerGestureListenerClosure(this)
    private val scaleGestureListener: ScaleGestureDetector.OnScaleGestureListener = YoStageTouchControllerScaleGestureListenerClosure(this)

    /**
     * Runs once the double-tap timeout has passed after the last down. A pending too-many-touches
     * flag swallows this tick. Otherwise a single detouch is reported only if the finger is
     * already up, so a press held past the timeout reports nothing.
     */
    private val onDetouchTime: EventListener<ConsumableArgs> = object : EventListener<ConsumableArgs> {

        override fun onEvent(args: ConsumableArgs?) {
            if (isTooManyTouches) {
                isTooManyTouches = false
                return
            }
            if (!isPressed) {
                handleSingleDetouch()
            }
        }
    }

    fun start() {
        val inertiaScrollHelper = InertiaScrollHelper()
        this.inertiaScrollHelper = inertiaScrollHelper
        inertiaScrollHelper.onStep.subscribe(onInertiaScrollStep)
        detouchTimer = DetouchTimer(ViewConfiguration.getDoubleTapTimeout(), 1)
        detouchTimer.onTick.add(onDetouchTime)
        checkNotNull(yostage.getStage()).getOnMotion().add(onStageMotion)
        // The gesture detectors are only built in the posted mainStart, so they are not ready when
        // start returns.
        Platform.getThreadController().post { mainStart() }
    }

    private fun handleSingleDetouch() {
        onSingleDetouch.dispatch(ConsumableArgs())
    }

    internal fun cancelDrag() {
        dragTouchPoint = null
        isPressed = false
        isHorizontalDragged = false
        isVerticalDragged = false
    }

    internal fun glPan(dx: Float, dy: Float) {
        val landscape = yostage.getLandscape()
        val view = landscape.getView()
        if (view.defaultTransform == null) {
            return
        }
        view.shiftPan(dx, dy)
    }

    internal fun glZoom(sx: Float, sy: Float, sz: Float) {
        val landscape = yostage.getLandscape()
        val view = landscape.getView()
        if (view.defaultTransform == null) {
            return
        }
        view.setZoom(view.getZoom() * sx, sy, sz)
    }

    internal fun getStage(): Stage = checkNotNull(yostage.getStage())

    /**
     * A listener on onDoubleTouch can consume the args; if none does, the moment controller goes
     * live. Missed gestures report nothing.
     */
    private fun handleDoubleTouch() {
        if (isStageMissed) {
            return
        }
        val args = ConsumableArgs()
        this.onDoubleTouch.dispatch(args)
        if (args.consumed) return
        val momentModel = yostage.getStageModel().momentModel
        momentModel.getMomentController().goLive()
    }

    private fun mainDispose() {
        if (!isMainStarted) {
            return
        }
    }

    /**
     * The isDisposed check makes a mainStart still queued after dispose do nothing. Quick scale is
     * switched off unless the debug flag enables it, and only from API 19, where
     * setQuickScaleEnabled exists.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun mainStart() {
        if (isDisposed) return
        isMainStarted = true
        val context = AppContext.instance.getContext()
        simpleGestureDetector = GestureDetector(context, gestureListener)
        this.scaleGestureDetector = ScaleGestureDetector(context, scaleGestureListener)
        if (Build.VERSION.SDK_INT >= 19) {
            if (!rs.lib.mp.DebugFlags.isQuickScaleEnabled) scaleGestureDetector.setQuickScaleEnabled(false)
        }
    }

    internal fun onActionCancel(ev: StageMotionEvent) {
        if (isStageMissed) {
            return
        }
        inertiaScrollHelper.onTouchCancel(ev)
    }

    internal fun onActionDown(ev: StageMotionEvent) {
        isPressed = true
        isStageMissed = false
        val index = ev.getActionIndex()
        val dx = ev.getX(index)
        val dy = ev.getY(index)
        activePointerId = ev.getPointerId(0)
        dragTouchPoint = TouchPoint(dx, dy)
        inertiaScrollHelper.stop()
        // A down during a double touch or an active drag marks too many touches, so the next timer
        // tick reports nothing. Otherwise a down while the timer still runs begins a double touch
        // and stops inertia again.
        if (isDoubleTouch || isHorizontalDragged || isVerticalDragged) {
            isTooManyTouches = true
            isDoubleTouch = false
        } else {
            isDoubleTouch = detouchTimer.isRunning()
        }
        inertiaScrollHelper.onTouchDown(ev)
        if (isDoubleTouch) {
            stop()
        }
        // The timer restarts on every down, so each tick measures from the latest touch.
        detouchTimer.reset()
        detouchTimer.start()
        val stage = getStage()
        val interactionManager = stage.getInteractionManager() as InteractionManagerImpl
        val touchedDob = interactionManager.hitTest(dx, dy)
        this.touchedDob = touchedDob
        // A hit object outside yostage marks the whole gesture as missed, and every handler except
        // down then returns early until the next down.
        if (touchedDob != null && !DobHelper.contains(yostage, touchedDob)) {
            dragTouchPoint = null
            isStageMissed = true
            return
        }
        dragTouchPoint = TouchPoint(dx, dy)
    }

    internal fun onActionMove(ev: StageMotionEvent) {
        if (isStageMissed) {
            return
        }
        if (isDoubleTouch) {
            return
        }
        // Only the tracked pointer drives a drag; -1 means it is not in this event.
        val pointerIndex = ev.findPointerIndex(activePointerId)
        if (pointerIndex == -1) {
            return
        }
        if (pointerIndex >= ev.getPointerCount()) {
            AppLog.warn("unexpected pointer index, index=$pointerIndex, pointerCount=" + ev.getPointerCount() + ", activePointerId=" + activePointerId)
            return
        }
        val x: Float
        val y: Float
        try {
            x = ev.getX(pointerIndex)
            y = ev.getY(pointerIndex)
        } catch (e: Exception) {
            if (rs.lib.mp.DebugFlags.isDebug) {
                throw RuntimeException(
                        """
    2, unexpected pointer index, index=$pointerIndex, pointerCount=${ev.getPointerCount()}, e2...
    ${MiscUtils.stackTraceOf(e)}
    """.trimIndent()
                )
            } else {
                return
            }
        }
        // Only a single pointer with id 0 counts as a one-finger drag, so a second finger pauses
        // dragging until only the first remains.
        isOneFingerDragging = ev.getPointerCount() == 1 && ev.getPointerId(0) == 0
        if (isOneFingerDragging) {
            onOneFingerMove(ev, x, y)
        }
    }

    private var isOneFingerDragging = false

    /**
     * Enters when the first touch is already there.
     * For example when one finger touch is already here and we add another finger.
     */
    internal fun onActionPointerDown(ev: StageMotionEvent) {
        if (isStageMissed) {
            return
        }
    }

    /**
     * Occurs when one of several touches is lifted up.
     */
    internal fun onActionPointerUp(ev: StageMotionEvent) {
        if (isStageMissed) {
            return
        }
        val removeIndex = ev.getPointerUpIndex()
        val tp = dragTouchPoint
        if (tp != null) {
            val removePointerId = ev.getPointerId(removeIndex)
            // When the tracked pointer is lifted, tracking moves to the other of the first two
            // pointers. For example, removeIndex 0 gives newIndex 1. The drag point jumps to that
            // finger, so the next move does not step time by the gap between fingers.
            if (activePointerId == removePointerId) {
                if (ev.getPointerCount() != 0) {
                    val newIndex = if (removeIndex == 0) 1 else 0
                    tp.x = ev.getX(newIndex)
                    tp.y = ev.getY(newIndex)
                    activePointerId = ev.getPointerId(newIndex)
                }
            }
        }
    }

    internal fun onActionUp(ev: StageMotionEvent) {
        if (isStageMissed) {
            return
        }
        inertiaScrollHelper.onTouchUp(ev)
        if (isPanning) {
            setPanning(false)
        }
        isPressed = false
        dragTouchPoint = null
        val hd = isHorizontalDragged
        // A horizontal drag hands over to inertia on release, which keeps calling
        // onHorizontalStep.
        if (hd) {
            inertiaScrollHelper.startInertia()
            isHorizontalDragged = false
        }
        val vd = isVerticalDragged
        if (vd) {
            isVerticalDragged = false
        }
        // A double touch counts only if this up comes while the timer still runs. Stopping the
        // timer keeps its tick from also reporting a single detouch.
        if (isDoubleTouch) {
            val detouched = detouchTimer.isRunning()
            if (detouched) {
                detouchTimer.stop()
                handleDoubleTouch()
            }
            isDoubleTouch = false
        }
        // The swipe end signals are skipped whenever the down hit any display object, even one
        // inside yostage.
        if (touchedDob != null) return
        dragTouchPoint = null
        if (hd) onHorizontalSwipeEnd.dispatch(null)
        if (vd) {
            isVerticalDragged = false
            onVerticalSwipeEnd.dispatch(null)
        }
    }

    private fun onHorizontalStep(dx: Float) {
        if (isStageMissed) {
            return
        }
        // In right-to-left locales the sign is flipped, so a leftward drag (negative dx) moves
        // time forward.
        if (rs.lib.mp.locale.Localization.isRtl) stepTime(-dx) else stepTime(dx)
        var threadController = getStage().getThreadController()
        threadController.getRenderThread().requestRender()
    }

    private fun onOneFingerMove(ev: StageMotionEvent, x: Float, y: Float) {
        var tp = dragTouchPoint
        var isVerticalDrag_: Boolean = false
        var isHorizontalDrag_: Boolean = false
        // Until a direction is locked, the distance from the down point is checked against
        // Constants.dragThreshold. The drag locks horizontal when |dx| > |dy| or when moving up at
        // all. For example, dx 3, dy -10 locks horizontal, while dx 3, dy 10 locks vertical.
        // Locking stops the detouch timer, so no single detouch follows a drag.
        if (tp != null && !isHorizontalDragged && !isVerticalDragged) {
            val dx = x - tp.x
            val dy = y - tp.y
            val dist = sqrt((dx * dx).toDouble() + dy.toDouble() * dy.toDouble())
            if (dist > Constants.dragThreshold) {
                if (abs(dx) > abs(dy) || dy < 0) {
                    isHorizontalDragged = true
                } else {
                    isVerticalDragged = true
                }
            }
            // These locals are true only on the move that locks a direction, so each start signal
            // fires once per drag.
            isHorizontalDrag_ = isHorizontalDragged
            if (isHorizontalDrag_ || isVerticalDragged) {
                isVerticalDrag_ = isVerticalDragged
                detouchTimer.stop()
            }
        }
        if (isHorizontalDragged) {
            val tp2 = dragTouchPoint
            if (tp2 == null) {
                throw IllegalStateException("Required value was null.")
            }
            // Time steps by the x change since the previous move, and the stored point then
            // advances. The steps are therefore incremental, not measured from the down point.
            val td = x - tp2.x
            tp2.x = x
            onHorizontalStep(td)
            inertiaScrollHelper.onTouchMove(ev)
        }
        val isVerticalDrag = isVerticalDragged
        // The swipe signals are sent only when the down hit no display object.
        if (touchedDob != null) return
        tp = dragTouchPoint
        if (tp == null) return
        if (isHorizontalDrag_) onHorizontalSwipeStart.dispatch(null)
        if (isVerticalDrag_) onVerticalSwipeStart.dispatch(null)
        if (isVerticalDrag) onVerticalSwipeProgress.dispatch(ev)
    }

    /**
     * Repeated values are ignored, so the transforming state is only recomputed on a real change.
     */
    internal fun setPanning(value: Boolean) {
        if (isPanning == value) return
        isPanning = value
        updateLandscapeTransforming()
    }

    internal fun setZooming(value: Boolean) {
        if (isZooming == value) return
        isZooming = value
        updateLandscapeTransforming()
    }

    private fun stepTime(dx: Float) {
        val stageModel = yostage.getStageModel()
        val momentModel = stageModel.momentModel
        val controller = momentModel.getMomentController()
        // one time scale unit of drag moves the time by 5 hours
        val dt = (dx / Constants.timeScale * (5f * 3600000L).toLong()).toLong()
        controller.setInstantLocalTimeMs(controller.getMoment().getLocalTimeMs() + dt)
    }

    fun stop() {
        inertiaScrollHelper.stop()
    }

    private fun updateLandscapeTransforming() {
        // Transforming stays on while either panning or zooming is on, and ends only when both are
        // off.
        val b = isPanning || isZooming
        if (isLandscapeTransforming == b) return
        isLandscapeTransforming = b

        // Without a default transform there is no transform to keep, but the change is still
        // signalled.
        if (!b && yostage.getLandscape().getView().defaultTransform != null) {
            // When transforming ends, the view's current transform is copied into the orientation
            // entry of the landscape info: entry 1 in portrait, entry 2 otherwise. The entry is
            // created if absent, and the info then goes to a posted closure.
            val positionIndex = if (getStage().isPortrait()) 1 else 2
            val landscape = yostage.getLandscape()
            val view = landscape.getView()
            val info = checkNotNull(landscape.info)
            val orientationInfo = info.getOrientationInfo(positionIndex)
            var transform = orientationInfo.transform
            if (transform == null) {
                transform = LandscapeTransform()
                orientationInfo.transform = transform
            }
            val viewTransform = view.getTransform()
            viewTransform?.let {
                transform.assign(it)
            }
            Platform.getThreadController().post(YoStageTouchControllerUpdateLandscapeTransformingClosure(info))
        }
        onLandscapeTransformingChange.dispatch(null)
        AppLog.info("LandscapeTransforming change, b=$b")
    }

    /**
     * Unsubscribes from the inertia helper before disposing it and detaches from stage motion.
     * Start must have run first, since these lateinit fields are used here.
     */
    fun dispose() {
        isDisposed = true
        inertiaScrollHelper.onStep.unsubscribe(onInertiaScrollStep)
        inertiaScrollHelper.dispose()
        getStage().getOnMotion().remove(onStageMotion)
        detouchTimer.stop()
        Platform.getThreadController().execute { mainDispose() }
    }

    private class GlPart {
        var dragTouchPoint: TouchPoint? = null
        var verticalDragged: Boolean = false
    }
}
