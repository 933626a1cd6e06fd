package mobile.app.view.stage;

import yo.activity.StageMessage;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageTouchController;
import yo.stage.hud.HeaderController;
import yo.stage.hud.MainStageScreen;

/**
 * What hosts the main screen's stage, on the GL thread: the stage, its screen with the HUD, the
 * debug overlay, messages over the stage and the queue the stage's tasks wait in.
 */
public final class StageHost {
    public final YoStage stage;
    public final MainStageScreen stageScreen;
    private final DebugOverlay debugOverlay;
    private final TaskQueue taskQueue = new TaskQueue();
    private String message;

    public StageHost(YoStage stage, MainStageScreen stageScreen) {
        this.stage = stage;
        this.stageScreen = stageScreen;
        // Each host has one overlay. It is made here but drawn only after attachDebugOverlay().
        debugOverlay = new DebugOverlay(stage);
    }

    /**
     * Puts the overlay on the screen, over the HUD.
     */
    public void attachDebugOverlay() {
        stageScreen.addChild(debugOverlay);
    }

    public DebugOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public YoStageTouchController getGestureController() {
        return stageScreen.getStageTouchController();
    }

    /**
     * The HUD's header over the landscape: its selection asks for another place.
     */
    public HeaderController getLandscapeView() {
        return stageScreen.getHeaderController();
    }

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    /**
     * The text of the next message made.
     */
    public void setMessage(String message) {
        // Only createMessage() reads this, so it affects messages made after the call, not ones
        // already made.
        this.message = message;
    }

    public StageMessage createMessage() {
        // If no message was set, the message is made with null text.
        return new StageMessage(stageScreen, message);
    }

    public void addChild(StageMessage message) {
        stageScreen.addChild(message);
    }

    /**
     * Back closes the debug overlay when it shows.
     */
    public boolean handleBackPress() {
        // Returns true when the press was used, so the caller does not handle it further.
        if (debugOverlay.isVisible()) {
            debugOverlay.hide();
            return true;
        }
        return false;
    }
}
