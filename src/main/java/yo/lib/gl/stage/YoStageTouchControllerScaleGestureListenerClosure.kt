package yo.lib.gl.stage

import android.view.ScaleGestureDetector

import k.a.d_2

import lib.core.AppLog

/**
 * Turns pinch gestures into clamped zoom steps applied on the stage thread.
 */
class YoStageTouchControllerScaleGestureListenerClosure(private val controller: YoStageTouchController) : ScaleGestureDetector.OnScaleGestureListener {
    var minSpan = 0f
    fun onScaleChange(scaleFactor: Float, xFocus: Float, yFocus: Float) {
        // An active vertical or horizontal drag blocks zooming, and an outstanding drag touch is
        // cancelled before zooming.
        if (controller.isVerticalDragged() || controller.isHorizontalDragged) return
        if (controller.dragTouchPoint != null) {
            controller.cancelDrag()
        }
        val scale = computeZoomScaleFactor(scaleFactor)
        controller.stage.threadController.g { controller.glZoom(scale, xFocus, yFocus) }
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if (controller.isDisposed) return false
        // The detector's values are copied first so the deferred block does not read the detector
        // after this callback returns.
        val scaleFactor = detector.scaleFactor
        val focusX = detector.focusX
        val focusY = detector.focusY
        controller.stage.threadController.g { onScaleChange(scaleFactor, focusX, focusY) }
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (controller.isDisposed) return false
        // minSpan is set to twice d_2.n each time a scale gesture begins.
        minSpan = d_2.n.toFloat() * 2
        val scaleFactor = detector.scaleFactor
        val focusX = detector.focusX
        val focusY = detector.focusY
        controller.stage.threadController.g {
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
        controller.stage.threadController.g {
            // The end of the gesture clears zooming and then applies its final scale factor, so
            // the last step is not dropped.
            controller.setZooming(false)
            onScaleChange(scaleFactor, focusX, focusY)
        }
    }

    // Clamps a single zoom step to the range [0.9, 1.1]
    private fun computeZoomScaleFactor(scale: Float): Float {
        // For example, a factor of 1.3 becomes 1.1 and 0.5 becomes 0.9, which bounds how far one
        // callback can zoom.
        var scale = scale
        if (scale < 0.9f) {
            scale = 0.9f
        } else if (scale > 1.1f) {
            scale = 1.1f
        }
        return scale
    }
}
