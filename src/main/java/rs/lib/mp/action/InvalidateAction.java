package rs.lib.mp.action;

import rs.lib.mp.Platform;
import rs.lib.mp.Runnable;

/**
 * Batches invalidations: however often invalidate() is called, the action runs once, on the main
 * thread, after the current work there is done, or at once on validate().
 */
public final class InvalidateAction {
    private final Runnable action;
    private final String name;
    private boolean pending;
    private boolean disposed;

    public InvalidateAction(Runnable action, String name) {
        this.action = action;
        this.name = name;
    }

    /**
     * While a run is pending, more calls post nothing, so many calls cost one posted validate.
     */
    public void invalidate() {
        if (pending || disposed) {
            return;
        }
        pending = true;
        Platform.getThreadController().post(this::validate);
    }

    /**
     * Runs the action now if invalidated since it last ran.
     */
    public void validate() {
        if (!pending || disposed) {
            return;
        }
        // Cleared before the action runs, so an invalidate() from inside the action schedules one
        // more run.
        pending = false;
        action.run();
    }

    public void dispose() {
        // Both a posted validate and any later call then do nothing.
        disposed = true;
    }

    @Override
    public String toString() {
        return name;
    }
}
