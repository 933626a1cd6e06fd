/*
 * Signs the commenter in as a suspend block: it sets the sending flag, signs in by store type,
 * stores the commenter, refreshes moderator status and runs any pending action once, then posts
 * the signed-in and loading-more flags and clears sending.
 */
package app.comments

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yo.host.startup.AppBuild
import yo.host.startup.LocationBootstrap

internal class SignInCoroutine(
    private val viewModel: CommentsViewModel,
    private val name: String?,
    private val token: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.isSending.post(true)
        val result =
            withContext(Dispatchers.IO) {
                if (AppBuild.store == LocationBootstrap.Store.HUAWEI) {
                    // The Huawei path needs a name; a null name throws IllegalStateException here.
                    viewModel.repository.signInWithHuaweiTokenAndName(token, checkNotNull(name))
                } else {
                    viewModel.repository.signInWithGoogleToken(token)
                }
            }
        if (result != null) {
            viewModel.commenter.post(result)
        }
        val isSignedIn = result != null
        if (isSignedIn) {
            withContext(Dispatchers.IO) {
                viewModel.repository.updateModeratorStatus(viewModel.landscapeId)
            }
            if (viewModel.pendingAction != null) {
                viewModel.pendingAction?.invoke()
                // Cleared after it runs, so the same action does not run again on a later sign-in.
                viewModel.pendingAction = null
            }
        }
        viewModel.isSignedIn.post(isSignedIn)
        // isLoadingMore follows the sign-in outcome: true on success, false on failure.
        viewModel.isLoadingMore.post(isSignedIn)
        viewModel.isSending.post(false)
    }
}
