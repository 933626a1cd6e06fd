/*
 * Coroutine exception handler that prints the stack trace of an uncaught failure, then passes null
 * to the view model's appendComments.
 */
package app.comments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ClearExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        exception.printStackTrace()
        // This runs after logging, so the view model still gets a call when the load fails.
        viewModel.appendComments(null)
    }
}
