/*
 * Coroutine exception handler for a failed send: it prints the stack trace, clears the sending
 * flag, reports the send state as ERROR and shows a translated error message.
 */
package app.comments

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import rs.lib.mp.locale.Localization
import yo.host.ui.landscape.organizer.model.LoadState

class ErrorStateHandler(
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
        // The loading listener gets true here, while isSending was just set to false.
        viewModel.onLoadingChanged?.invoke(true)
        viewModel.onSendStateChanged?.invoke(LoadState.ERROR)
        viewModel.notifyMessage(Localization.translate("Error"))
    }
}
