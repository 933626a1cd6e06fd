/*
 * Global switch that, while locked, makes HttpDownload fail at start with an internetAccessLocked
 * error. Listeners on internetAccessChanged are told only when the value actually flips.
 */
package rs.lib.mp.net;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public final class InternetAccessLock {
    private static Signal<Event> internetAccessChanged = new Signal<>();
    public static final InternetAccessLock instance = new InternetAccessLock();
    /**
     * Starts false, so downloads are allowed until something locks access.
     */
    private static boolean internetAccessLocked;

    private InternetAccessLock() {
    }

    public static final boolean isInternetAccessLocked() {
        return internetAccessLocked;
    }

    public static final void setInternetAccessLocked(boolean locked) {
        if (internetAccessLocked != locked) {
            internetAccessLocked = locked;
            internetAccessChanged.dispatch(null);
        }
    }

    public final Signal<Event> getInternetAccessChanged() {
        return internetAccessChanged;
    }
}
