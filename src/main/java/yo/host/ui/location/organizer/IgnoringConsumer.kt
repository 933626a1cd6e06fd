/*
 * Function object that accepts any value, including null, and discards it.
 */
package yo.host.ui.location.organizer

internal object IgnoringConsumer : (Any?) -> Unit {
    override fun invoke(it: Any?) {
        ignore(it)
    }

    fun ignore(t: Any?) {
    }
}
