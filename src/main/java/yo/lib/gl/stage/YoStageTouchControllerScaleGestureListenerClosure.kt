/*
 * Turns pinch gestures from the platform scale detector into clamped stage zoom steps. Each
 * detector callback reads the factor and focus at once, then posts the work to the stage thread.
 * There onScaleChange posts the zoom itself, so each step runs two posts after the callback. Begin
 * marks the controller as zooming before its first step and end clears it after the last. Steps
 * are dropped while an axis drag is active.
 */
package yo.lib.gl.stage

import android.view.ScaleGestureDetector

import lib.core.AppLog

class YoStageTouchControllerScaleGestureListenerClosure(private val controller: YoStageTouchController) : ScaleGestureDetector.OnScaleGestureListener {
    var minSpan = 0f
    fun onScaleChange(scaleFactor: Float, xFocus: Float, yFocus: Float) {
        if (controller.isVerticalDragged || controller.isHorizontalDragged) return
        // A pinch takes over from a pending drag touch.
        if (controller.dragTouchPoint != null) {
            controller.cancelDrag()
        }
        val scale = computeZoomScaleFactor(scaleFactor)
        controller.getStage().threadController.post { controller.glZoom(scale, xFocus, yFocus) }
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (controller.isDisposed) return false
        // The values are read now, as the detector changes when later events arrive, and the
        // posted block works on these copies.
        val scaleFactor = detector.scaleFactor
        val focusX = detector.focusX
        val focusY = detector.focusY
        controller.getStage().threadController.post { onScaleChange(scaleFactor, focusX, focusY) }
        // Returning true tells the detector the step was handled, so the next factor is measured
        // from this event and does not keep accumulating.
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (controller.isDisposed) return false
        val scaleFactor = detector.scaleFactor
        val focusX = detector.focusX
        val focusY = detector.focusY
        controller.getStage().threadController.post {
            controller.setZooming(true)
            onScaleChange(scaleFactor, focusX, focusY)
        }
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        AppLog.log("onScaleEnd(), detector.scaleFactor=" + detector.scaleFactor)
        if (controller.isDisposed) return
        val scaleFactor = detector.scaleFactor
        val focusX = detector.focusX
        val focusY = detector.focusY
        controller.getStage().threadController.post {
            // The end of the gesture applies its final scale factor and then clears zooming, posted
            // after that step, so the transform kept on clearing has the last step.
            onScaleChange(scaleFactor, focusX, focusY)
            controller.getStage().threadController.post { controller.setZooming(false) }
        }
    }

    // Clamps a single zoom step to the range [0.9, 1.1]
    private fun computeZoomScaleFactor(scale: Float): Float {
        var scale = scale
        // For example, 1.25 becomes 1.1, 0.5 becomes 0.9 and 1.03 passes unchanged.
        if (scale < 0.9f) {
            scale = 0.9f
        } else if (scale > 1.1f) {
            scale = 1.1f
        }
        return scale
    }
}
