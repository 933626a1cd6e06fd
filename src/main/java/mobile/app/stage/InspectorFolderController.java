package mobile.app.stage;

/**
 * The inspector's folder that a drag opens and closes: phase goes from 0 (closed) to 1 (open)
 * while a transition is in progress.
 */
public class InspectorFolderController {
    public final FolderView view = new FolderView();
    public final TemperatureIndicator temperatureIndicator = new TemperatureIndicator();
    public float phase;
    private boolean transitionInProgress;

    public static final class FolderView {
        private boolean open;

        public boolean isOpen() {
            return open;
        }
    }

    public static final class TemperatureIndicator {
        private boolean expandable = true;

        public void setExpandable(boolean expandable) {
            this.expandable = expandable;
        }
    }

    public boolean isTransitionInProgress() {
        return transitionInProgress;
    }

    /**
     * A drag begins, toward opening when isDown.
     */
    public void startTransition(boolean isDown) {
        transitionInProgress = true;
        // The phase starts from the folder's current state, 1 when open and 0 when closed,
        // whatever isDown says.
        phase = view.open ? 1 : 0;
    }

    public void updatePhase(float phase) {
        this.phase = phase;
    }

    /**
     * The drag ended at an end: the folder is as the phase says.
     */
    public void completeTransition() {
        // Only an exact 1 opens the folder. Any phase short of it, such as 0.99, leaves it closed.
        view.open = phase == 1;
        transitionInProgress = false;
        // The indicator is made expandable again, whichever way the folder ended.
        temperatureIndicator.setExpandable(true);
    }

    /**
     * The drag ended midway: the folder goes the rest of the way.
     */
    public void finishTransition(boolean open) {
        // Snaps the phase to an end so completeTransition() reads the intended state.
        phase = open ? 1 : 0;
        completeTransition();
    }

    public void onDisplayModeChange() {
    }
}
