/*
 * Posts a reply to a parent comment as a suspend block: it reports PROGRESS, sends the text on the
 * IO dispatcher, then reports SUCCESS and passes the parent's index and the result to
 * onCommentSent, or reports ERROR when the result is null.
 */
package app.comments

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yo.host.ui.landscape.organizer.model.LoadState

internal class SendReplyCoroutine(
    private val viewModel: CommentsViewModel,
    private val text: String,
    private val parent: CommentItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.onStateChanged?.invoke(LoadState.PROGRESS)
        val result =
            withContext(Dispatchers.IO) {
                viewModel.repository.postComment(viewModel.landscapeId, text, parent.commentHex)
            }
        if (result != null) {
            viewModel.onStateChanged?.invoke(LoadState.SUCCESS)
            // checkNotNull throws IllegalStateException if commentItems holds no list yet.
            val index = viewModel.indexOfComment(parent, checkNotNull(viewModel.commentItems.value))
            viewModel.onCommentSent?.invoke(index, result)
        } else {
            viewModel.onStateChanged?.invoke(LoadState.ERROR)
        }
    }
}
