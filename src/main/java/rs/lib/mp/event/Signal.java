package rs.lib.mp.event;

import java.util.ArrayList;

/**
 * Dispatches a value to its listeners in the order they were added. A listener added with
 * {@link #addOnce} is removed before it is called. Listeners may add or remove listeners while a
 * dispatch runs: the dispatch goes to the listeners present when it began.
 */
public class Signal<T> {
    private final ArrayList<EventListener<? super T>> listeners = new ArrayList<>();
    private final ArrayList<EventListener<? super T>> onceListeners = new ArrayList<>();

    public void add(EventListener<? super T> listener) {
        // Adding a listener that is already present does nothing, so it is called only once per
        // dispatch.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addListener(EventListener<? super T> listener) {
        add(listener);
    }

    public void subscribe(EventListener<? super T> listener) {
        add(listener);
    }

    public void listen(EventListener<? super T> listener) {
        add(listener);
    }

    public void addOnce(EventListener<? super T> listener) {
        add(listener);
        // Calling addOnce on a listener that was already added plainly makes that listener
        // one-shot as well.
        onceListeners.add(listener);
    }

    public void once(EventListener<? super T> listener) {
        addOnce(listener);
    }

    public void remove(EventListener<? super T> listener) {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    public void removeListener(EventListener<? super T> listener) {
        remove(listener);
    }

    public void unsubscribe(EventListener<? super T> listener) {
        remove(listener);
    }

    public void removeAll() {
        listeners.clear();
        onceListeners.clear();
    }

    public void clear() {
        removeAll();
    }

    public boolean hasListener(EventListener<? super T> listener) {
        return listeners.contains(listener);
    }

    public void dispatch(T value) {
        if (listeners.isEmpty()) {
            return;
        }
        // The snapshot lets listeners add or remove listeners during the dispatch. Listeners added
        // now wait for the next dispatch.
        ArrayList<EventListener<? super T>> current = new ArrayList<>(listeners);
        for (EventListener<? super T> listener : current) {
            // Skips listeners that an earlier listener removed during this dispatch.
            if (!listeners.contains(listener)) {
                continue;
            }
            // It is removed before the call, so a one-shot listener that dispatches again is not
            // called twice.
            if (onceListeners.remove(listener)) {
                listeners.remove(listener);
            }
            listener.onEvent(value);
        }
    }

    public void fire() {
        // Listeners receive null as the value.
        dispatch(null);
    }

    public void fireWith(T value) {
        dispatch(value);
    }
}
