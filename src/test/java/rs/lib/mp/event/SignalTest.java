/*
 * Pins Signal's dispatch rules. Listeners run in the order they were added, and a listener added
 * twice still runs once per dispatch. addOnce listeners drop out after their first dispatch, and a
 * listener removed during a dispatch is not called in that same dispatch.
 */
package rs.lib.mp.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class SignalTest {
    @Test
    public void dispatchesInOrderAndOnceListenersOnce() {
        Signal<String> signal = new Signal<>();
        ArrayList<String> seen = new ArrayList<>();
        EventListener<String> first = v -> seen.add("first " + v);
        signal.add(first);
        signal.addOnce(v -> seen.add("once " + v));
        signal.add(first);
        signal.dispatch("a");
        signal.dispatch("b");
        signal.remove(first);
        signal.dispatch("c");
        // A single remove takes first out entirely, so "c" reaches no one.
        assertEquals(java.util.Arrays.asList("first a", "once a", "first b"), seen);
    }

    @Test
    public void listenerRemovedDuringDispatchIsNotCalled() {
        Signal<Object> signal = new Signal<>();
        ArrayList<String> seen = new ArrayList<>();
        EventListener<Object> second = v -> seen.add("second");
        signal.add(v -> signal.remove(second));
        signal.add(second);
        signal.dispatch(null);
        assertEquals(0, seen.size());
    }
}
