package rs.lib.mp.event;

/**
 * Tells what changed: an event of the given event's type that carries the change.
 */
public class DeltaEvent extends ObjectEvent {
    public DeltaEvent(Event event, Object delta) {
        // Only the type is taken from the given event, not its data or its consumed flag.
        super(event.type, delta);
    }

    public Object getDelta() {
        return data;
    }

    /**
     * Returns the same object as getDelta.
     */
    public Object getValue() {
        return data;
    }
}
