package yo.lib.gl.stage;

import rs.lib.mp.event.Event;
import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * Tells, on the main thread, that the user left a landscape's view turned another way, so that
 * its info is saved.
 */
final class YoStageTouchControllerUpdateLandscapeTransformingClosure implements Runnable {
    private final LandscapeInfo info;

    YoStageTouchControllerUpdateLandscapeTransformingClosure(LandscapeInfo info) {
        this.info = info;
    }

    @Override
    public void run() {
        // The same signal that LandscapeInfo.apply() dispatches, so listeners cannot tell the two
        // apart.
        info.onChange.dispatch(Event.create());
    }
}
