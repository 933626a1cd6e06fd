package app.comments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Exception handler that logs the failure and clears both the sending and signed-in flags.
 */
class LoadingResetHandler(
    key: CoroutineContext.Key<*>,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        exception.printStackTrace()
        viewModel.isSending.post(false)
        viewModel.isSignedIn.post(false)
    }
}
