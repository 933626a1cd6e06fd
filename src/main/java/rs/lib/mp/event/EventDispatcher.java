package rs.lib.mp.event;

/**
 * The name some callers give a {@link Signal}.
 */
public class EventDispatcher<T> extends Signal<T> {
}
