package yo.host.startup;

import rs.lib.mp.Callback;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.SignalListener;

/**
 * Adapts a finish signal to a plain callback, ignoring the event.
 */
public final class FinishListener implements SignalListener<Event> {
    final Callback onReady;

    FinishListener(Callback onReady) {
        this.onReady = onReady;
    }

    @Override
    public void onEvent(Event e) {
        this.onReady.run();
    }
}
