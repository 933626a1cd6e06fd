package rs.lib.mp.event;

/**
 * An event that carries a value.
 */
public class ObjectEvent extends Event {
    /**
     * The reference is final, but the object it points to may still change.
     */
    public final Object data;

    public ObjectEvent(String type, Object data) {
        super(type);
        this.data = data;
    }
}
