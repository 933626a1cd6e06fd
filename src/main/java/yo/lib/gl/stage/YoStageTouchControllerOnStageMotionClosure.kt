/*
 * Receives stage motion events and routes them two ways: a copy goes to the controller's scale and
 * gesture detectors on the platform thread, while the action code picks the controller's matching
 * handler straight away. Events for a disposed controller and events already consumed are skipped.
 */
package yo.lib.gl.stage

import android.view.MotionEvent

import lib.core.AppLog
import rs.lib.mp.Platform
import rs.lib.mp.display.StageMotionEvent
import rs.lib.mp.event.EventListener

class YoStageTouchControllerOnStageMotionClosure(private val controller: YoStageTouchController) : EventListener<StageMotionEvent> {
    override fun onEvent(stageEvent: StageMotionEvent?) {
        if (controller.isDisposed) return
        checkNotNull(stageEvent)
        if (stageEvent.consumed) return
        // The stage event wraps the platform MotionEvent, which the gesture detectors need: a copy,
        // as the surface recycles its event once the stage has handled it.
        val motionEvent = MotionEvent.obtain(stageEvent.motionEvent)
        // The scale detector reads each event before the plain gesture detector, and the copy is
        // recycled only after both have read it.
        Platform.getThreadController().post {
            controller.scaleGestureDetector.onTouchEvent(motionEvent)
            controller.simpleGestureDetector.onTouchEvent(motionEvent)
            motionEvent.recycle()
        }
        var type = -1
        // If reading the action throws, the error is logged and type stays -1, so no branch
        // matches and no handler gets the event.
        try {
            type = stageEvent.action
        } catch (ie: IllegalArgumentException) {
            AppLog.e(stageEvent.toString())
            AppLog.error(ie)
        }
        when (type) {
            MotionEvent.ACTION_DOWN -> controller.onActionDown(stageEvent)
            MotionEvent.ACTION_MOVE -> controller.onActionMove(stageEvent)
            MotionEvent.ACTION_POINTER_DOWN -> controller.onActionPointerDown(stageEvent)
            MotionEvent.ACTION_POINTER_UP -> controller.onActionPointerUp(stageEvent)
            MotionEvent.ACTION_UP -> controller.onActionUp(stageEvent)
            MotionEvent.ACTION_CANCEL -> controller.onActionCancel(stageEvent)
        }
    }
}
