package app.comments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Exception handler that logs the failure and still resolves the request, so the optional callback
 * is invoked with null comments.
 */
class CallbackExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val viewModel: CommentsViewModel,
    private val callback: ((List<CommentItem>?) -> Unit)?,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        exception.printStackTrace()
        // Passing the callback through ensures a waiting caller hears about the failure instead of
        // waiting forever.
        viewModel.resolveCommentsResult(
            comments = null,
            callback = callback,
        )
    }
}
