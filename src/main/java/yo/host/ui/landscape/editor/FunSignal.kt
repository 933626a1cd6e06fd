package yo.host.ui.landscape.editor

import rs.lib.mp.event.Listeners
import rs.lib.mp.event.Signal

/**
 * A signal that also takes plain functions as listeners.
 */
open class FunSignal<T> : Signal<T>() {
    fun add(block: (T) -> Unit) = add(Listeners.of(block))

    /**
     * The same as add(block), under the other name.
     */
    fun addListener(block: (T) -> Unit) = add(Listeners.of(block))
}

/**
 * A value whose changes go to the listeners.
 */
class ValueSignal<T>(initial: T) : FunSignal<T>() {
    var value: T = initial
        set(v) {
            // The field is set before the dispatch, so listeners reading value see the new one.
            // Equal values are dispatched too.
            field = v
            dispatch(v)
        }
}
