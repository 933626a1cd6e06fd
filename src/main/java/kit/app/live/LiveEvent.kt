package kit.app.live

import rs.lib.mp.event.Signal

/**
 * One-shot events for a screen: each posted value goes once to the listeners present.
 */
class LiveEvent<T> : Signal<T>() {
    /**
     * Nothing is stored. Listeners added after a post never get it.
     */
    fun post(value: T) = dispatch(value)

    fun dispose() = removeAll()
}
