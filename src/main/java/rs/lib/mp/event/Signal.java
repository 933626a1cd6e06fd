package rs.lib.mp.event;

import java.util.ArrayList;

/**
 * Dispatches a value to its listeners in the order they were added. A listener added with
 * {@link #addOnce} is removed before it is called. Listeners may add or remove listeners while a
 * dispatch runs: the dispatch goes to the listeners present when it began.
 */
public class Signal<T> {
    private final ArrayList<EventListener<T>> listeners = new ArrayList<>();
    private final ArrayList<EventListener<T>> onceListeners = new ArrayList<>();

    public void add(EventListener<T> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addListener(EventListener<T> listener) {
        add(listener);
    }

    public void subscribe(EventListener<T> listener) {
        add(listener);
    }

    public void listen(EventListener<T> listener) {
        add(listener);
    }

    public void addOnce(EventListener<T> listener) {
        add(listener);
        onceListeners.add(listener);
    }

    public void once(EventListener<T> listener) {
        addOnce(listener);
    }

    public void remove(EventListener<T> listener) {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    public void removeListener(EventListener<T> listener) {
        remove(listener);
    }

    public void unsubscribe(EventListener<T> listener) {
        remove(listener);
    }

    public void removeAll() {
        listeners.clear();
        onceListeners.clear();
    }

    public void clear() {
        removeAll();
    }

    public boolean hasListener(EventListener<T> listener) {
        return listeners.contains(listener);
    }

    public void dispatch(T value) {
        if (listeners.isEmpty()) {
            return;
        }
        ArrayList<EventListener<T>> current = new ArrayList<>(listeners);
        for (EventListener<T> listener : current) {
            if (!listeners.contains(listener)) {
                continue;
            }
            if (onceListeners.remove(listener)) {
                listeners.remove(listener);
            }
            listener.onEvent(value);
        }
    }

    public void fire() {
        dispatch(null);
    }

    public void fireWith(T value) {
        dispatch(value);
    }
}
