/*
 * Coroutine exception handler that prints an uncaught failure's stack trace, sets the load state
 * to ERROR and shows a translated error message through the view model.
 */
package app.comments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import rs.lib.mp.locale.Localization
import yo.host.ui.landscape.organizer.model.LoadState

class ErrorCallbackHandler(
    key: CoroutineContext.Key<*>,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        exception.printStackTrace()
        // With no state listener set, this step is skipped and only the message is shown.
        viewModel.onStateChanged?.invoke(LoadState.ERROR)
        viewModel.notifyMessage(Localization.translate("Error"))
    }
}
