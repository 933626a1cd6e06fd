package mobile.app.stage.eventbox;

import mobile.app.App;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The box the HUD shows for a special event of the place's day; onClick tells of a tap on it.
 */
public class EventBox {
    public final Signal<Event> onClick = new Signal<>();
    public EventBox(App app) {
    }

    public void dispose() {
        // Drops every onClick listener so none outlives the box.
        onClick.removeAll();
    }
}
