package app.comments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import yo.host.ui.landscape.result.LoadResult

/**
 * Exception handler that logs the failure and still resolves the request, so the callback gets an
 * error result.
 */
class CallbackExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val viewModel: CommentsViewModel,
    private val callback: (LoadResult<List<CommentItem>>) -> Unit,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        exception.printStackTrace()
        // Passing the callback through ensures a waiting caller hears about the failure instead of
        // waiting forever.
        viewModel.resolveComments(
            list = null,
            callback = callback,
        )
    }
}
