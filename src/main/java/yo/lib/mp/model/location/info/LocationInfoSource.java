/*
 * Declares what a location info source offers: prepare, update, finish, clear and dispose steps,
 * plus visited ids and an event dispatcher.
 */
package yo.lib.mp.model.location.info;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

public interface LocationInfoSource {
    void clear();

    void dispose();

    ArrayList<String> getVisitedIds();

    EventDispatcher<Event> getListeners();

    void finish();

    void prepare();

    void update();
}
