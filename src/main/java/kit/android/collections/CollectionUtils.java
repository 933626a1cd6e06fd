package kit.android.collections;

import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * A test on one element, given in the field item.
     */
    public abstract static class Condition<T> {
        protected T item;

        protected abstract boolean matches();
    }

    /**
     * The index of the first element that matches, or -1.
     */
    public static <T> int indexOf(List<T> list, Condition<T> condition) {
        // A null list counts as no match.
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            // The condition reads its element from the item field. A Condition can't serve two
            // loops at once, and item keeps the last element tested.
            condition.item = list.get(i);
            if (condition.matches()) return i;
        }
        return -1;
    }
}
