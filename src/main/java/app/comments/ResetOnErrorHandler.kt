/*
 * Coroutine exception handler that prints the stack trace of an uncaught failure, then calls
 * applyCommentsResult with null.
 */
package app.comments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ResetOnErrorHandler(
    key: CoroutineContext.Key<*>,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        exception.printStackTrace()
        // This reaches the same result path as a completed request, with null in place of data.
        viewModel.applyCommentsResult(null)
    }
}
