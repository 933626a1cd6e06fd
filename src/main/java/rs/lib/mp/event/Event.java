package rs.lib.mp.event;

/**
 * A typed notification; a listener may mark it consumed to stop later handling.
 */
public class Event extends ConsumableArgs {
    public static final String CHANGE = "change";

    public String type;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Lets code written against a companion object call Event.Companion.getChange().
     */
    public static final Companion Companion = new Companion();

    /**
     * Makes a new "change" event on each call, so a listener consuming one does not affect the
     * next dispatch.
     */
    public static Event create() {
        return new Event(CHANGE);
    }

    public static String changeType() {
        return CHANGE;
    }

    public static final class Companion {
        public String getChange() {
            return CHANGE;
        }
    }
}
