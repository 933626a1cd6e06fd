package rs.lib.mp.event

/**
 * Makes an [EventListener] from a function.
 */
object Listeners {
    /**
     * Each call makes a new listener, so removing it later needs the instance returned here.
     */
    @JvmStatic
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }

    @JvmStatic
    fun <T> of(block: (T) -> Unit): EventListener<T> = create(block)
}
