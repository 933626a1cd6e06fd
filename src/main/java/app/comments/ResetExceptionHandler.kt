/*
 * Coroutine exception handler that prints an uncaught failure's stack trace and then applies a
 * null comments result to the view model.
 */
package app.comments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ResetExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        exception.printStackTrace()
        // Passing null keeps the result path running even though the request threw.
        viewModel.applyCommentsResult(null)
    }
}
