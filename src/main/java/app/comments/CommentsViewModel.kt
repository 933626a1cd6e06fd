/*
 * Drives a comments screen for one landscape: it loads, pages, posts, replies to and deletes
 * comments through CommentsRepository, and publishes the results in LiveValue holders that are
 * exposed as LiveData. Each network method launches a coroutine on GlobalScope with the Main
 * dispatcher, switches to Dispatchers.IO only for the repository call, and then writes status,
 * commentItems and isSignedIn back on the main thread. Loading methods call onLoadingChanged with
 * false when they start and with true when they finish, and they set status to PROGRESS and then
 * to DEFAULT or ERROR. setLandscapeId must run before requestComments, requestCommentsWithPaging
 * or loadMore, because each of them checks that the id is not empty. Positions passed in and out
 * count items in depth-first order over the comment tree, with children placed right after their
 * parent.
 */
package app.comments

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.comments.api.TokenParser
import lib.core.AppLog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.locale.Localization
import rs.lib.util.TextUtils
import yo.comments.api.commento.model.Commenter
import yo.host.startup.AppBuild
import yo.host.startup.LocationBootstrap
import yo.host.ui.landscape.organizer.LiveValue
import yo.host.ui.landscape.organizer.model.LoadState
import yo.host.ui.landscape.result.LoadResult
import yo.landscape.catalog.LandscapeCatalog
import java.util.LinkedList

class CommentsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Receives a message and an Int code; every call in this class passes 0 as the code.
     */
    private var onError: ((String, Int) -> Unit)? = null
    internal var onCommentSent: ((Int, CommentItem) -> Unit)? = null

    /**
     * Holds the full comment list and the sign-in state; after a load or delete, commentItems is
     * set from it or from the list it returned.
     */
    internal val repository = CommentsRepository()

    internal val isSignedIn = LiveValue<Boolean>()
    val signedIn: LiveData<Boolean> get() = isSignedIn

    internal val isLoadingMore = LiveValue<Boolean>()
    val isLoadingMoreLive: LiveData<Boolean> get() = isLoadingMore

    internal var onLoadingChanged: ((Boolean) -> Unit)? = null
    /**
     * onCommentShown pages only while this is DEFAULT, so a request that is still running
     * (PROGRESS) or a failed one (ERROR) blocks further paging.
     */
    internal val status = LiveValue<LoadState>()

    internal val isSending = LiveValue<Boolean>()
    val showProgress: LiveData<Boolean> get() = isSending

    /**
     * When set, requestComments loads the tree around this comment and selects it instead of
     * loading the plain list; it also turns off paging in onCommentShown.
     */
    private var pendingReplyId: String? = null

    internal var onSendStateChanged: ((LoadState?) -> Unit)? = null
    internal val commentItems = LiveValue<List<CommentItem>>()

    internal var onStateChanged: ((LoadState?) -> Unit)? = null
    private var onCommentsLoaded: ((List<CommentItem>) -> Unit)? = null
    private var onReplyRequested: ((Int, CommentItem) -> Unit)? = null
    internal val commenter: LiveValue<Commenter> = LiveValue()
    private var onSignInRequired: (() -> Unit)? = null
    /**
     * Work deferred until sign-in completes; the send and reply methods set it when the repository
     * reports no signed-in user.
     */
    internal var pendingAction: (() -> Unit)? = null
    private var onClose: (() -> Unit)? = null
    private var onRefresh: (() -> Unit)? = null
    private var onPositionSelected: ((Int) -> Unit)? = null
    /**
     * Holds only the most recent deleteComment job; onCleared cancels it.
     */
    private var loadJob: Job? = null
    private var cancelAction: (() -> Unit)? = null
    private var onItemSelected: ((Int, CommentItem) -> Unit)? = null

    /**
     * Stays empty until setLandscapeId runs; the load methods throw IllegalStateException from
     * check() while it is empty.
     */
    internal var landscapeId: String = ""

    /**
     * Set between onSignInSuccess and onNameEntered; onNameEntered does nothing while it is null.
     */
    private var signInToken: String? = null

    var onNameRequest: ((String) -> Unit)? = null
    /** Scrolls the list item at a position into view, then calls back. */
    var onScrollToItem: ((Int, () -> Unit) -> Unit)? = null
    private var onShareRequested: ((String, CharSequence) -> Unit)? = null

    /**
     * Reports a message through onError with code 0; nothing happens when no error listener is
     * set.
     */
    internal fun notifyMessage(message: String) {
        onError?.invoke(message, 0)
    }

    private class ItemPosition(val item: CommentItem, val index: Int)

    /**
     * Completes the deferred sign-in with the name the user confirmed, using the token that
     * onSignInSuccess stored.
     */
    fun onNameEntered(name: String) {
        val token = signInToken
        if (token != null) {
            signInWithToken(token, name)
        }
    }

    fun getOnErrorMessage(): ((String, Int) -> Unit)? {
        return onError
    }

    fun getOnLoadingChanged(): ((Boolean) -> Unit)? {
        return onLoadingChanged
    }

    /**
     * The name defaults to null, which is the path taken by builds that skip the name prompt; the
     * handler and the coroutine body both get this view model.
     */
    fun signInWithToken(token: String, name: String? = null) {
        AppLog.i("CommentsViewModel", "signInWithTokenAndName: name=$name")
        val handler = LoadingResetHandler(CoroutineExceptionHandler, this)
        GlobalScope.launch(handler + Dispatchers.Main, block = SignInCoroutine(this, name, token))
    }

    /**
     * A null list means the request failed, so it sets ERROR and keeps the current items; a
     * non-null list replaces commentItems completely. onLoadingChanged(true) runs in both cases.
     */
    internal fun applyCommentsResult(list: List<CommentItem>?) {
        if (list == null) {
            status.value = LoadState.ERROR
        } else {
            status.value = LoadState.DEFAULT
            commentItems.value = list
            isSignedIn.value = repository.isSignedIn()
        }
        onLoadingChanged?.invoke(true)

    }

    /**
     * On success it publishes repository.comments rather than the page it was given, so
     * commentItems keeps every page loaded so far; only onCommentsLoaded receives the new page by
     * itself.
     */
    internal fun appendComments(list: List<CommentItem>?) {
        if (list == null) {
            status.value = LoadState.ERROR
        } else {
            status.value = LoadState.DEFAULT
            commentItems.value = repository.comments
            onCommentsLoaded?.invoke(list)
        }
        onLoadingChanged?.invoke(true)
    }


    /**
     * The commenter is loaded first; if it comes back null, the screen goes to ERROR through
     * applyCommentsResult(null) and comments are not requested.
     */
    private fun loadCommenterInfoAndComments() {
        val handler = ResetExceptionHandler(CoroutineExceptionHandler, this)
        GlobalScope.launch(handler + Dispatchers.Main) {
            onLoadingChanged?.invoke(false)
            status.value = LoadState.PROGRESS
            val commenterInfo = withContext(Dispatchers.IO) {
                repository.loadCommenter()
            }
            if (commenterInfo != null) {
                commenter.value = commenterInfo
                requestComments()
            } else {
                applyCommentsResult(null)
            }
        }
    }

    fun getCommentCount(): CommentCount {
        return repository.commentCount
    }

    /**
     * Turns a nullable repository result into a LoadResult: null becomes error(null) and a list
     * becomes success.
     */
    internal fun resolveComments(list: List<CommentItem>?, callback: (LoadResult<List<CommentItem>>) -> Unit) {
        if (list == null) {
            callback.invoke(LoadResult.error(null))
        } else {
            callback.invoke(LoadResult.success(list))
        }
    }

    /**
     * The reply id is read once before the IO call, so the same value picks both the repository
     * request and the method that handles its result.
     */
    internal fun requestComments() {
        check(landscapeId.isNotEmpty())
        val handler = ResetOnErrorHandler(CoroutineExceptionHandler, this)
        GlobalScope.launch(handler + Dispatchers.Main) {
            onLoadingChanged?.invoke(false)
            status.value = LoadState.PROGRESS
            val replyId = pendingReplyId
            val list = withContext(Dispatchers.IO) {
                if (replyId == null) repository.requestComments(landscapeId)
                else {
                    repository.requestCommentTree(landscapeId, replyId)
                }
            }
            if (replyId != null) {
                applyReplyList(list)
            } else {
                applyCommentsResult(list)
            }
        }
    }

    /**
     * If pendingReplyId was cleared while the request ran, it returns at once without changing
     * status or calling onLoadingChanged; otherwise it selects the target comment by its flattened
     * position when that comment is in the list.
     */
    internal fun applyReplyList(list: List<CommentItem>?) {
        val replyId = pendingReplyId ?: return
        if (list == null) {
            status.value = LoadState.ERROR
        } else {
            status.value = LoadState.DEFAULT
            commentItems.value = list
            val position = findPositionById(replyId)
            if (position != null) {
                onItemSelected?.invoke(position.index, position.item)
            }
            isSignedIn.value = repository.isSignedIn()
        }
        onLoadingChanged?.invoke(true)
    }

    /**
     * Fetches the next page for the landscape and merges it through appendComments, which
     * publishes the repository's combined list.
     */
    private fun requestCommentsWithPaging() {
        check(landscapeId.isNotEmpty())
        val handler = ClearExceptionHandler(CoroutineExceptionHandler, this)
        GlobalScope.launch(handler + Dispatchers.Main) {
            onLoadingChanged?.invoke(false)
            status.value = LoadState.PROGRESS
            val list = withContext(Dispatchers.IO) {
                repository.requestNextPage(landscapeId)
            }
            appendComments(list)
        }
    }


    /**
     * isSending and the loading flag are reset before the result is checked, so they are also
     * cleared when posting fails; the exception thrown on a null result goes to the exception
     * handler installed in the launch context.
     */
    internal fun sendComment(message: String) {
        val handler = ErrorStateHandler(CoroutineExceptionHandler, this)
        GlobalScope.launch(handler + Dispatchers.Main) {
            onSendStateChanged?.invoke(LoadState.PROGRESS)
            isSending.value = true
            onLoadingChanged?.invoke(false)
            val comment = withContext(Dispatchers.IO) {
                repository.postComment(landscapeId, message)
            }
            isSending.value = false
            onLoadingChanged?.invoke(true)
            if (comment == null) {
                throw Exception("Error sending comment")
            } else {
                onSendStateChanged?.invoke(LoadState.SUCCESS)
                onCommentSent?.invoke(-1, checkNotNull(comment))
            }
        }

    }

    internal fun sendReply(message: String, comment: CommentItem) {
        val handler = ErrorCallbackHandler(CoroutineExceptionHandler, this)
        GlobalScope.launch(handler + Dispatchers.Main, block = SendReplyCoroutine(this, message, comment))
    }

    val comments: LiveData<List<CommentItem>> get() {
        return commentItems
    }

    fun getStatus(): LiveData<LoadState> {
        return status
    }

    fun getCommenter(): LiveData<Commenter> {
        return commenter
    }

    // Depth-first walk over the comment tree; the index counts items in display order.
    private fun findPositionById(id: String): ItemPosition? {
        val items = commentItems.value ?: return null
        // The copy lets items be removed without touching the published list; children are
        // inserted at the front, so for [A(children B, C), D] the indexes are A=0, B=1, C=2, D=3.
        val itemList = LinkedList(items)
        var index = 0

        while (!itemList.isEmpty()) {
            val comment = itemList.removeFirst()
            if (comment.commentHex == id) return ItemPosition(comment, index)

            if (!comment.children.isEmpty()) {
                itemList.addAll(0, comment.children)
            }
            index++
        }
        return null
    }

    /**
     * Walks in the same depth-first order as findPositionById; an index at or past the total item
     * count throws, and the count in the message is the number of top-level items only.
     */
    private fun getCommentAt(index: Int, itemList: List<CommentItem>): CommentItem {
        val list = ArrayList(itemList)
        var i = 0
        while (!list.isEmpty()) {
            val item = list.removeAt(0)
            if (i == index) return item
            if (item.children.isNotEmpty()) {
                list.addAll(0, item.children)
            }
            i++
        }

        throw RuntimeException("Item NOT found for index=$index, count=${itemList.size}")
    }

    /**
     * Matches by commentHex rather than by object equality, so a rebuilt item with the same id is
     * still found; it throws when no item matches.
     */
    internal fun indexOfComment(comment: CommentItem, list: List<CommentItem>): Int {
        val commentsCopy = ArrayList(list)
        var i = 0
        while (!commentsCopy.isEmpty()) {
            val c = commentsCopy.removeAt(0)
            if (comment.commentHex == c.commentHex) return i
            if (!c.children.isEmpty()) {
                commentsCopy.addAll(0, c.children)
            }
            i++
        }
        throw RuntimeException("Item NOT found hex=${comment.commentHex}, count=${list.size}")
    }

    fun getOnStateChanged(): ((LoadState?) -> Unit)? {
        return onStateChanged
    }

    fun getOnSendStateChanged(): ((LoadState?) -> Unit)? {
        return onSendStateChanged
    }

    fun getLandscapeId(): String {
        return landscapeId
    }

    fun getPendingReplyId(): String? {
        return pendingReplyId
    }

    /**
     * The callback receives loading() first and then a success or error result; commentItems is
     * not changed by this call.
     */
    fun loadMore(item: CommentItem, callback: (LoadResult<List<CommentItem>>) -> Unit) {
        check(landscapeId.isNotEmpty())
        val handler = CallbackExceptionHandler(CoroutineExceptionHandler, this, callback)
        GlobalScope.launch(handler + Dispatchers.Main) {
            callback(LoadResult.loading())
            val list = withContext(Dispatchers.IO) {
                repository.requestSubTree(landscapeId, item)
            }
            resolveComments(list, callback)
        }
    }

    fun dismiss() {
        onClose?.invoke()
    }

    /**
     * Paging starts only for a top-level item (level 1 or less) that equals the last top-level
     * item, while no reply target is set and status is DEFAULT.
     */
    fun onCommentShown(item: CommentItem) {
        if (pendingReplyId != null) return
        if (item.level > 1) return
        if (getStatus().value !== LoadState.DEFAULT) return
        // Paging stops when the count's total is zero or when the repository already holds at
        // least that many comments. This keeps the last-item trigger from requesting pages that do
        // not exist.
        if (getCommentCount().total == 0 || repository.comments.size >= getCommentCount().total) {
            return
        }
        val list = commentItems.value ?: return
        // Example: with a total of 50 and 20 comments held by the repository, showing the last
        // top-level item requests the next page; with 50 held, the earlier check returns first.
        if (item == list[list.size - 1]) {
            AppLog.i("CommentsViewModel", "onCommentItemShown: last item shown $item")

            requestCommentsWithPaging()
        }
    }


    fun getOnCommentSent(): ((Int, CommentItem) -> Unit)? {
        return onCommentSent
    }

    /**
     * Existing items are posted again from the repository, and a load that is still running has
     * its PROGRESS state posted again; only with neither does a new request start.
     */
    fun loadInitial() {
        if (commentItems.value != null) {
            commentItems.postValue(repository.comments)
            isSignedIn.value = repository.isSignedIn()
            return
        }
        val state = getStatus().value
        if (state != null && (state == LoadState.PROGRESS)) {
            status.postValue(state)
            return
        }
        // A signed-in user without a known commenter has the commenter loaded before the comments.
        if (repository.isSignedIn() && repository.commenter == null) {
            loadCommenterInfoAndComments()
        } else {
            requestComments()
        }
    }

    /** The name prompt was dismissed: the token waiting for a name is dropped. */
    fun onNameCancel() {
        signInToken = null
    }

    fun onPositionChanged(position: Int) {
        onPositionSelected?.invoke(position)

    }

    /**
     * The list is published again from the repository whether or not the delete succeeded; failure
     * only adds an error message.
     */
    fun deleteComment(commentItem: CommentItem) {
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val success = repository.deleteComment(commentItem.commentHex)
            commentItems.value = repository.comments
            if (!success) {
                onError?.invoke(Localization.translate("Error"), 0)
            }
        }

    }

    fun retry() {
        reloadComments()
    }


    /**
     * Sends right away when signed in; otherwise it stores the send as pendingAction and asks the
     * UI to sign in.
     */
    fun sendCommentOrSignIn(message: String) {
        if (repository.isSignedIn()) {
            sendComment(message)
        } else {
            pendingAction = { sendComment(message) }
            onSignInRequired?.invoke()
        }
    }


    /**
     * The position counts items in the flattened depth-first order; nothing happens when no list
     * has been loaded yet.
     */
    fun selectComment(position: Int) {
        val commentItem = commentItems.value?.let { getCommentAt(position, it) } ?: return
        onItemSelected?.invoke(position, commentItem)

    }

    /**
     * The body quotes the comment's markdown, then adds a link built from the landscape id and
     * commentHex and the author; the subject text is fixed.
     */
    fun shareComment(position: Int) {
        val list = commentItems.value ?: return
        val comment = getCommentAt(position, list)
        val body = StringBuilder().apply {
            append("\"${comment.markdown}\"\n")
            append("\n")
            append("http://landscape.example/l/$landscapeId#commento-${comment.commentHex}\n")
            append("\n")
            append("Author: ${comment.commenter}\n")
            append("\n")
            append("\n")
        }.toString()
        val subject = "Bad comment"
        onShareRequested?.invoke(subject, body)
    }

    fun reloadComments() {
        requestComments()
    }

    fun replyToComment(message: String, replyCommentItem: CommentItem) {
        if (repository.isSignedIn()) {
            sendReply(message, replyCommentItem)
        } else {
            // This deferred reply clears pendingAction after it runs, so it runs once.
            pendingAction = {
                sendReply(message, replyCommentItem)
                pendingAction = null
            }
            onSignInRequired?.invoke()
        }

    }

    /**
     * Clears every UI callback so the view model no longer refers to the screen; among the running
     * coroutines, only the job stored in loadJob is cancelled here.
     */
    override fun onCleared() {
        onSignInRequired = null
        onClose = null
        onLoadingChanged = null
        onRefresh = null
        onNameRequest = null
        onError = null
        onShareRequested = null
        loadJob?.cancel()
        loadJob = null
        onSendStateChanged = null
        cancelAction = null
        onItemSelected = null
        onCommentSent = null
        onCommentsLoaded = null
        onStateChanged = null
        onReplyRequested = null
        onPositionSelected = null
        onScrollToItem = null
    }

    fun onSignInSuccess(token: String) {

        // The token is masked before it is logged.
        AppLog.d("CommentsViewModel", "onSignInSuccess: token=${TextUtils.mask(token)}")

        // On this store build, the token is parsed to get a display name. A cached custom name
        // takes priority over it. Sign-in finishes later through onNameEntered, once the UI has
        // confirmed the name.
        if (AppBuild.store == LocationBootstrap.Store.HUAWEI) {
            val parsedToken = TokenParser().parse(token)
            // A token that cannot be parsed ends the flow: an error is reported, the screen is
            // closed, and no token is stored.
            if (parsedToken == null) {
                AppLog.d("CommentsViewModel", "onSignInSuccess: error parsing token fields")
                onError?.invoke(Localization.translate("Error"), 0)
                onClose?.invoke()
                return
            }
            var name = repository.customName
            AppLog.i("CommentsViewModel", "onSignInSuccess: cached name=$name")
            if (name == null) {
                name = parsedToken.getDisplayName()
            }
            // The token is kept before the name prompt opens, so that onNameEntered can finish
            // sign-in with it.
            signInToken = token
            onNameRequest?.invoke(name)
        } else {
            signInWithToken(token)
        }

    }

    /**
     * Clears the session in the repository and resets the signed-in flag on the main thread.
     */
    fun logout() {
        repository.signOut()
        // Signing out also hides the more-loading indicator.
        isSignedIn.value = false
        isLoadingMore.value = false
    }

    fun setPendingReplyId(value: String?) {
        pendingReplyId = value
    }

    fun setOnCommentsLoaded(listener: ((List<CommentItem>) -> Unit)?) {
        onCommentsLoaded = listener
    }

    fun setOnLoadingChanged(listener: ((Boolean) -> Unit)?) {
        onLoadingChanged = listener
    }

    fun setOnCommentSent(listener: ((Int, CommentItem) -> Unit)?) {
        onCommentSent = listener
    }

    fun setOnStateChanged(listener: ((LoadState?) -> Unit)?) {
        onStateChanged = listener
    }

    fun setOnReplyRequested(listener: ((Int, CommentItem) -> Unit)?) {
        onReplyRequested = listener
    }

    fun setOnSendStateChanged(listener: ((LoadState?) -> Unit)?) {
        onSendStateChanged = listener
    }

    fun setOnShareRequested(listener: ((String, CharSequence) -> Unit)?) {
        onShareRequested = listener
    }

    /**
     * Sets the same onNameRequest field that the public property exposes.
     */
    fun setOnNameResolved(listener: ((String) -> Unit)?) {
        onNameRequest = listener
    }

    fun setOnItemSelected(listener: ((Int, CommentItem) -> Unit)?) {
        onItemSelected = listener
    }

    fun setOnPositionSelected(listener: ((Int) -> Unit)?) {
        onPositionSelected = listener
    }

    fun setOnError(listener: ((String, Int) -> Unit)?) {
        onError = listener
    }

    fun setOnSignInRequired(listener: (() -> Unit)?) {
        onSignInRequired = listener
    }

    fun setOnClose(listener: (() -> Unit)?) {
        onClose = listener
    }

    fun setLandscapeId(value: String) {
        // This strips the native prefix so requests and share links use the bare id.
        landscapeId = LandscapeCatalog.stripNativePrefix(value)
    }

}
