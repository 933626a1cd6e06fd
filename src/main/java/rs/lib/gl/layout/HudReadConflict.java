package rs.lib.gl.layout;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The stage y below which the landscape makes HUD text hard to read, or -1 for none. Widgets
 * below it show their background.
 */
public class HudReadConflict {
    public final Signal<Event> onChange = new Signal<>();
    /**
     * -1 means there is no conflict line.
     */
    private int conflictY = -1;

    public int getConflictY() {
        return conflictY;
    }

    public void setConflictY(int y) {
        // An equal value does not dispatch, so listeners hear only real changes.
        if (conflictY == y) return;
        conflictY = y;
        onChange.dispatch(new Event(Event.CHANGE));
    }
}
