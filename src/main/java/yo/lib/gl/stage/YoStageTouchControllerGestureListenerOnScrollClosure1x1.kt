package yo.lib.gl.stage

internal class YoStageTouchControllerGestureListenerOnScrollClosure1x1(private val listener: YoStageTouchControllerGestureListenerClosure) : () -> Unit {
    /**
     * Unconditional; setPanning ignores a repeated true itself.
     */
    override fun invoke() {
        listener.controller.setPanning(true)
    }
}
