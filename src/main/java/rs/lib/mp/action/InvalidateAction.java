package rs.lib.mp.action;

import rs.lib.mp.Platform;
import rs.lib.mp.Runnable;

/**
 * Batches invalidations: however often invalidate() is called, the action runs once, on the main
 * thread, after the current work there is done.
 */
public final class InvalidateAction {
    private final Runnable action;
    private final String name;
    private boolean pending;

    public InvalidateAction(Runnable action, String name) {
        this.action = action;
        this.name = name;
    }

    public void invalidate() {
        if (pending) {
            return;
        }
        pending = true;
        Platform.getThreadController().post(() -> {
            pending = false;
            action.run();
        });
    }

    @Override
    public String toString() {
        return name;
    }
}
