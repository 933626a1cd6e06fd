package kit.app.live;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A value that tells its observers each time it is set, equal or not. Observers added after a set
 * hear only the later ones.
 */
public class LiveValue<T> {
    private T value;
    private final ArrayList<Function1<? super T, Unit>> observers = new ArrayList<>();
    private final ArrayList<Function1<? super T, Unit>> onceObservers = new ArrayList<>();

    public LiveValue(T initial) {
        value = initial;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        // Iterates a copy, so observers may add or remove observers during the call.
        for (Function1<? super T, Unit> observer : new ArrayList<>(observers)) {
            // A once-observer is removed before its call, so a set made from inside it doesn't
            // reach it again.
            if (onceObservers.remove(observer)) {
                observers.remove(observer);
            }
            observer.invoke(value);
        }
    }

    public void observe(Function1<? super T, Unit> observer) {
        observers.add(observer);
    }

    /**
     * Hears the next set only.
     */
    public void observeOnce(Function1<? super T, Unit> observer) {
        observers.add(observer);
        onceObservers.add(observer);
    }

    public void dispose() {
        observers.clear();
        onceObservers.clear();
    }
}
