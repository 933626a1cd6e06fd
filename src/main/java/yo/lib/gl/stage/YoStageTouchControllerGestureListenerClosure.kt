/*
 * Turns platform scroll gestures into stage pans, with each pan step posted to the stage thread.
 * Within this listener, only a scroll with more than one pointer arms panning, and the next down
 * event disarms it, so a single-finger scroll pans only after that has happened in the same
 * gesture.
 */
package yo.lib.gl.stage

import android.view.GestureDetector
import android.view.MotionEvent

class YoStageTouchControllerGestureListenerClosure(internal val controller: YoStageTouchController) : GestureDetector.SimpleOnGestureListener() {
    override fun onScroll(
        e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float
    ): Boolean {
        if (e2.pointerCount > 1) {
            if (!controller.isMainPanning) {
                controller.isMainPanning = true
                controller.getStage().threadController.post(YoStageTouchControllerGestureListenerOnMultiTouchScrollClosure(this))
            }
        }

        if (!controller.isMainPanning) return false
        // An active axis drag owns the gesture, so no pan is posted while one is under way.
        if (controller.isVerticalDragged || controller.isHorizontalDragged) return false

        if (!controller.isMainPanning) {
            controller.isMainPanning = true
            controller.getStage().threadController.post(YoStageTouchControllerGestureListenerOnScrollClosure(this))
        }
        controller.getStage().threadController.post {
            if (controller.dragTouchPoint != null) {
                controller.cancelDrag()
            }
            // The detector gives distances as previous minus current position, so negating them
            // pans with the finger: a move 10 px to the right yields distanceX -10 and a pan of
            // +10.
            controller.glPan(-distanceX, -distanceY)
        }
        return true
    }

    override fun onDown(e: MotionEvent): Boolean {
        // Each new gesture starts with panning disarmed.
        controller.isMainPanning = false
        return true
    }

}
