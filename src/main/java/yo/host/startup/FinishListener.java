/*
 * Turns a finish event into one call of the stored callback and ignores the event itself, so each
 * delivered event runs the callback once.
 */
package yo.host.startup;

import rs.lib.mp.Runnable;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public final class FinishListener implements EventListener<Event> {
    final Runnable onReady;

    FinishListener(Runnable onReady) {
        this.onReady = onReady;
    }

    @Override
    public void onEvent(Event e) {
        this.onReady.run();
    }
}
