/*
 * Listens to a Moment's changes and compares the start of its local day with the last one seen,
 * dispatching a null event when they differ.
 */
package rs.lib.mp.time;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;

/**
 * Tells its dispatcher when the local calendar day of a moment changes.
 */
public final class DateChangeMonitor {
    public final EventDispatcher<Object> dispatcher = new EventDispatcher<>();
    private final Moment moment;
    private long day;
    private final EventListener<Event> onMomentChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            long newDay = TimeUtil.dayOf(moment.getTime());
            if (newDay != day) {
                day = newDay;
                dispatcher.dispatch(null);
            }
        }
    };

    public DateChangeMonitor(Moment moment) {
        this.moment = moment;
        // Seeded here, so a change within the same day dispatches nothing, while a move from 23:00
        // to 01:00 the next day does.
        day = TimeUtil.dayOf(moment.getTime());
        moment.onChange.add(onMomentChange);
    }

    public void dispose() {
        moment.onChange.remove(onMomentChange);
    }
}
