/*
 * Turns on panning in the listener's controller; setPanning ignores repeats and updates the
 * transforming state.
 */
package yo.lib.gl.stage

internal class YoStageTouchControllerGestureListenerOnMultiTouchScrollClosure(private val listener: YoStageTouchControllerGestureListenerClosure) : () -> Unit {
    override fun invoke() {
        listener.controller.setPanning(true)
    }
}
