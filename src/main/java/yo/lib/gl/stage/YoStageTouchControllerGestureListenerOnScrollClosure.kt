/*
 * Turns on panning in the listener's controller only when it is not already panning.
 */
package yo.lib.gl.stage

internal class YoStageTouchControllerGestureListenerOnScrollClosure(private val listener: YoStageTouchControllerGestureListenerClosure) : () -> Unit {
    override fun invoke() {
        if (!listener.controller.isPanning) listener.controller.setPanning(true)
    }
}
