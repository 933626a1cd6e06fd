package mobile.app.stage;

import lib.core.AppLog;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * Logs, in verbose logging, each change of the stage model the screen shows.
 */
public class NanoMonitor {
    private final YoStageModel stageModel;
    /**
     * Kept in a field so dispose() removes the same listener instance that was added.
     */
    private final EventListener<DeltaEvent> onChange = e -> {
        // Checked on every event, so switching verbose logging takes effect without
        // re-registering.
        if (AppLog.verboseLogging) {
            AppLog.log("stage model change: " + e.data);
        }
    };

    public NanoMonitor(YoStageModel stageModel) {
        this.stageModel = stageModel;
        stageModel.onChange.add(onChange);
    }

    public void dispose() {
        stageModel.onChange.remove(onChange);
    }
}
