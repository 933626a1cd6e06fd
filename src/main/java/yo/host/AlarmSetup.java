package yo.host;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Knows whether the app runs in the background, and tells onBackgroundStateChange when that
 * changes.
 */
public final class AlarmSetup {
    public final BackgroundSignal onBackgroundStateChange = new BackgroundSignal();

    public void start() {
        // The event carries no state. Listeners read isInBackground() for the new one.
        AppHost.getInstance().foregroundEvent.add(e -> onBackgroundStateChange.dispatch(Event.create()));
    }

    public boolean isInBackground() {
        return !AppHost.getInstance().isForeground();
    }

    public static final class BackgroundSignal extends Signal<Event> {
        /**
         * This lets code outside the signal ask whether a listener is added before removing it.
         */
        public boolean has(rs.lib.mp.event.EventListener<? super Event> listener) {
            return hasListener(listener);
        }
    }
}
