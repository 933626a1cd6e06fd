package rs.lib.mp.event;

/**
 * Receives what a {@link Signal} dispatches.
 */
public interface EventListener<T> {
    /**
     * Signal.fire passes null, so listeners of such signals must not rely on a value.
     */
    void onEvent(T value);
}
