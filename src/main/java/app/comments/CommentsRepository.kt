/*
 * Keeps an in-memory tree of comments for one landscape and the sign-in state of a commenter,
 * backed by a private SharedPreferences file and a Commento web client. Sign-in methods get a new
 * commenter token, authenticate it, fetch the commenter and persist the token, a timestamp and the
 * commenter JSON; later calls read the token back from preferences, and reads fall back to
 * "anonymous". requestComments and requestCommentTree replace the cached list and set loaded,
 * which changes pageSize. Paging, subtree loads, posts and deletes then edit that same list and
 * the shared commentCount.
 */
package app.comments

import android.content.Context
import android.content.SharedPreferences
import app.comments.api.CommentoWebClient
import app.log.DebugLog.instance as DebugLog
import lib.core.AppLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rs.lib.mp.ErrorReporter
import rs.lib.mp.DebugFlags
import rs.lib.mp.time.TimeUtil
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.Commenter
import yo.host.AppHost

/**
 * Only deleteComment switches dispatcher itself; every other network method calls the web client
 * on whatever thread invokes it.
 */
class CommentsRepository {

    /**
     * Root-level items only, newest post inserted first; replies live in each item's children. The
     * list is replaced wholesale by requestComments and requestCommentTree and edited in place by
     * paging, posting and deleting.
     */
    var comments: MutableList<CommentItem> = mutableListOf()
        private set

    /**
     * Its total and isModerator are rewritten by the request methods and adjusted by postComment,
     * deleteComment and signOut.
     */
    val commentCount = CommentCount()

    var customName: String?
        get() {
            // Read from preferences on every access, so the value survives across repository
            // instances.
            return prefs.getString(KEY_CUSTOM_NAME, null)
        }
        set(value) {
            DebugLog.log(TAG, "setting customName $value")
            prefs.edit().putString(KEY_CUSTOM_NAME, value).apply()
        }

    /**
     * Looked up from the context on each access rather than cached; every key in the companion
     * lives in this one file.
     */
    val prefs: SharedPreferences
        get() = context.getSharedPreferences("comments_repo_prefs", Context.MODE_PRIVATE)

    private val context: Context = AppHost.getInstance().context

    private val api: CommentoWebClient by lazy { CommentoWebClient() }

    /**
     * Before any load this is 50; after a load it is the server total capped at 50, so a total of
     * 12 gives 12, a total of 300 gives 50, and a loaded total of 0 gives 0.
     */
    val pageSize: Int
        get() {
            if (commentCount.total == 0 && loaded) return 0
            if (!loaded) return 50
            return min(50, commentCount.total)
        }

    /**
     * Only checks that a token is stored; the server is not asked and the cached commenter is not
     * checked.
     */
    fun isSignedIn(): Boolean
        = prefs.getString(KEY_COMMENTER_TOKEN, null) != null

    /**
     * Set by loadCommenter and the sign-in methods, cleared by signOut. When non-null the request
     * methods copy isModerator from responses, and postComment requires it.
     */
    var commenter: Commenter? = null
        private set

    /**
     * Set true after the first successful requestComments or requestCommentTree and never reset
     * here; it makes pageSize follow the total.
     */
    private var loaded = false

    // flag for testing
    private var demoMode = false

    /**
     * Clears token, timestamp and cached commenter, but customName and the loaded comment list
     * stay as they are.
     */
    fun signOut() {
        DebugLog.log(TAG, "signOut");
        prefs.edit().remove(KEY_COMMENTER_TOKEN).remove(KEY_COMMENTER_TOKEN_GMT).remove(KEY_COMMENTER).apply()
        commenter = null
        commentCount.isModerator = false
    }

    /**
     * Returns silently when no token is stored or the request yields null; a one-item first page
     * is fetched only to read isModerator.
     */
    fun updateModeratorStatus(landscapeId: String) {
        DebugLog.log(TAG, "updateModeratorStatus: $landscapeId")
        val commenterToken = commenterToken ?: return
        val tempResponse = api.getRootComments(commenterToken, "/l/${landscapeId}", 1, 1) ?: return
        DebugLog.log(TAG, "updateModeratorStatus: isModerator=${tempResponse.isModerator}")
        commentCount.isModerator = tempResponse.isModerator
    }

    /**
     * Sample data for demo mode
     */
    fun createSampleComment(): CommentItem {
        val parentItem = CommentItem()
        parentItem.createdAt = System.currentTimeMillis()
        parentItem.commentHex = "parent ${1}"
        parentItem.commenter = Commenter("Author ${parentItem.commentHex}")
        parentItem.repliesCount = 1
        // The commenter object itself is interpolated, so this text depends on Commenter's string
        // form.
        parentItem.markdown = "Message from ${parentItem.commenter}"
        return parentItem
    }


    /**
     * Sample data for demo mode
     */
    fun createSampleReplies(parentItem: CommentItem): MutableList<CommentItem> {
        // The returned list holds only the parent; replies reach it through addChild. With
        // pageSize 50 the loop runs i = 1..48, giving 48 replies, and with pageSize 2 or less it
        // adds none.
        val list = mutableListOf<CommentItem>()
        list.add(parentItem)
        for (i in 1 until pageSize - 1) {
            val item = CommentItem()
            item.createdAt = System.currentTimeMillis()
            item.commentHex = "child $i"
            item.level = parentItem.level + 1
            item.parentHex = parentItem.commentHex
            item.commenter = Commenter("Author ${item.commentHex}")
            item.repliesCount = 1
            item.markdown = "Reply message $i"
            parentItem.addChild(item)
        }

        return list
    }

    suspend fun deleteComment(hex: String): Boolean {
        DebugLog.log(TAG, "deleteComment: $hex")
        val deleteResponse = withContext(LoggingExceptionHandler() + Dispatchers.IO) {
            // With no stored token the block yields null, which the code below treats as a failed
            // delete.
            val token = commenterToken ?: return@withContext null
            api.deleteComment(token, hex)
        }

        // remove from in-memory comment tree, once the server has confirmed the delete
        if (deleteResponse?.success == true) for (item in comments) {
            if (item.commentHex == hex) {
                comments.remove(item)
                break
            } else {
                val removed = removeFromTree(item, hex)
                if (removed) {
                    break
                }
            }
        }


        if (deleteResponse != null) {
            // A response with success false is reported only when crash reporting is on in a
            // non-debug build; a null response is never reported.
            if (!deleteResponse.success && DebugFlags.crashReportingEnabled && !DebugFlags.isDebug) {
                ErrorReporter.setParam("message", deleteResponse.message)
                ErrorReporter.setParam("hex", hex)
                ErrorReporter.report(RuntimeException("Error deleting comment"))
            }
        }

        // A null response counts as failure.
        val success = deleteResponse?.success ?: false
        if (success) {
            // The total drops only on a confirmed delete, as the in-memory item was removed above.
            commentCount.total -= 1
        }
        return success
    }

    /**
     * Depth-first search below item. The match is dropped by assigning a copied list to children
     * rather than editing the existing one, and true stops every caller up the recursion; false
     * means hex is not under item.
     */
    private fun removeFromTree(item: CommentItem, hex: String): Boolean {
        for (child in item.children) {
            if (child.commentHex == hex) {
                val list = item.children.toMutableList()
                list.remove(child)
                item.children = list
                return true
            } else if (child.children.isNotEmpty()) {
                val ok = removeFromTree(child, hex)
                if (ok) return true
            }
        }
        return false
    }

    fun loadCommenter(): Commenter? {

        // Without a stored token nothing is loaded and the in-memory commenter is left unchanged.
        val commenterToken = commenterToken ?: return null

        // load commenter from prefs
        val commenterJson = prefs.getString(KEY_COMMENTER, null)
        if (commenterJson != null) {
            // Cached JSON wins; the API is asked only when nothing is cached or it fails to parse.
            val cachedCommenter = Commenter.fromJson(commenterJson)
            if (cachedCommenter != null) {
                commenter = cachedCommenter
                return commenter
            }
        }

        // get from API
        val selfResponse = api.getSelf(commenterToken)
        if (selfResponse != null && selfResponse.commenter != null) {
            commenter = selfResponse.commenter
            val json = commenter?.toJson()
            prefs.edit().putString(KEY_COMMENTER, json).apply()
        }
        // If getSelf fails this returns whatever commenter was already in memory, possibly null.
        return commenter
    }

    val commenterToken: String?
        get() = prefs.getString(KEY_COMMENTER_TOKEN, null)

    /**
     * Always fetches page 1 with the current pageSize, so the first call asks for 50 roots. A null
     * response returns null and leaves the cached list and loaded flag unchanged.
     */
    fun requestComments(landscapeId: String): MutableList<CommentItem>? {
        DebugLog.log(TAG, "requestComments: landscape=$landscapeId, pageSize=$pageSize")

        val newList: List<CommentItem>
        if (demoMode) {
            val parentItem = createSampleComment()
            commentCount.total = pageSize
            newList = createSampleReplies(parentItem)
        } else {
            val commenterToken = commenterToken ?: "anonymous"
            val tempResponse = api.getRootComments(commenterToken, "/l/${landscapeId}", 1, pageSize) ?: return null
            if (commenter != null) {
                commentCount.isModerator = tempResponse.isModerator
            }
            commentCount.total = tempResponse.totalCount
            newList = convertComments(tempResponse)
        }

        comments = newList.toMutableList()
        loaded = true

        return comments
    }

    fun requestNextPage(landscapeId: String): List<CommentItem>? {
        // The page number comes from the cached root count: 100 roots with pageSize 50 gives page
        // 3. A prior load with at least one root is expected, since the last cached item is read
        // below.
        val page = comments.size / pageSize + 1
        DebugLog.log(TAG, "requestCommentsWithPaging: landscape=$landscapeId, page=$page, size=$pageSize")
        // Paging always sends the anonymous token, so moderator status is not refreshed here.
        val tempResponse = api.getRootComments("anonymous", "/l/${landscapeId}", page, pageSize) ?: return null
        commentCount.total = tempResponse.totalCount
        val newList = convertComments(tempResponse)
        // Throws IllegalStateException when the new page ends with the same item as the cache, so
        // the same page is not appended twice.
        if (comments[comments.size - 1] == newList[newList.size - 1]) error("Check failed.")
        comments.addAll(newList)
        DebugLog.log(TAG, "requestCommentsWithPaging: total cached items count=${comments.size} of ${commentCount.total}")
        return newList
    }

    fun requestSubTree(landscapeId: String, parentItem: CommentItem): List<CommentItem>? {
        DebugLog.log(TAG, "requestSubTree: landscape=$landscapeId, parent=${parentItem.commentHex}")
        // This request always sends the anonymous token, not the stored commenter token.
        val response = api.getSubTreeComments("anonymous", "/l/${landscapeId}", parentItem.commentHex) ?: return null
        val treeBuilder = CommentTreeBuilder()
        treeBuilder.commenter = commenter
        // The builder is expected to return exactly one item, the parent rebuilt with its replies;
        // any other count throws.
        val newList = treeBuilder.buildReplies(parentItem, response.comments, response.commenters)
        if (newList.size != 1) error("Check failed.")
        // Copies the fetched replies onto the caller's parentItem, so the object already in the
        // cached tree gains them in place.
        parentItem.children = newList.first().children

        return newList
    }

    fun requestCommentTree(landscapeId: String, commentHex: String): MutableList<CommentItem>? {
        DebugLog.log(TAG, "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")

        val newList: List<CommentItem>
        if (demoMode) {
            val parentItem = createSampleComment()
            commentCount.total = pageSize
            newList = createSampleReplies(parentItem)
        } else {
            // get root comment hex from API
            val contextResponse = api.requestContext(commentHex) ?: return null
            val rootParentHex = contextResponse.rootParentHex

            // A rootParentHex of "root" means the comment is itself top-level; otherwise the whole
            // thread under its root ancestor is loaded, and that single thread replaces comments.
            val rootCommentHex = if ("root" == rootParentHex) commentHex else rootParentHex
            val commenterToken = commenterToken ?: "anonymous"
            val response = api.getSubTreeComments(commenterToken, "/l/${landscapeId}", rootCommentHex) ?: return null
            if (commenter != null) {
                commentCount.isModerator = response.isModerator
            }
            commentCount.total = response.totalCount
            newList = convertComments(response)
        }

        comments = newList.toMutableList()
        loaded = true

        return comments
    }

    /**
     * Posts a new comment
     */
    fun postComment(landscapeId: String, text: String, parentCommentHex: String? = null): CommentItem? {
        DebugLog.log(TAG, "postComment: $landscapeId")
        // Requires a stored token and, after a successful response, an in-memory commenter; either
        // missing throws IllegalStateException.
        val commenterToken = checkNotNull(commenterToken)
        val response = api.addComment(commenterToken, "/l/${landscapeId}", text, parentCommentHex ?: "root")
        if (response == null) {
            return null
        } else if (!response.success) {
            DebugLog.log(TAG, "postComment: removing saved token")
            // commit writes synchronously, so isSignedIn is false as soon as this returns; the
            // cached commenter JSON and timestamp stay stored.
            prefs.edit().remove(KEY_COMMENTER_TOKEN).commit()
            return null
        }
        val commenter = checkNotNull(commenter)
        val treeBuilder = CommentTreeBuilder()
        treeBuilder.commenter = commenter
        val item = treeBuilder.buildNewComment(commenter, response)
        // The moderator status, as set in updateModeratorStatus.
        item.isModerator = commentCount.isModerator
        DebugLog.log(TAG, "postComment: added comment ${response.commentHex}")
        if (parentCommentHex != null) {
            // add as child to existing comment
            val parent = checkNotNull(findComment(parentCommentHex))
            parent.addChild(item)
        } else {
            // add as a root comment into top level list
            commentCount.total += 1
            // Index 0 puts the new root first, ahead of every loaded item.
            comments.add(0, item)
        }

        return item
    }

    fun signInWithGoogleToken(accessToken: String): Commenter? {
        DebugLog.log(TAG, "signInWithGoogleToken")
        // A fresh client is used here instead of the lazy api field.
        val api = CommentoWebClient()
        val tokenResponse = api.requestNewToken() ?: return null
        if (!tokenResponse.success) return null
        val token = tokenResponse.commenterToken ?: return null
        // Order matters: a new token must be issued, then bound to the access token, before
        // getSelf can return this user. Any failed step returns null and leaves stored state
        // untouched.
        if (!api.authenticate(token, accessToken)) return null
        val response = api.getSelf(token)
        if (response != null) {
            val responseCommenter = response.commenter
            if (responseCommenter != null) {
                val json = responseCommenter.toJson()
                // Token, timestamp and commenter JSON are written together, and only once getSelf
                // has returned a commenter.
                prefs.edit()
                    .putString(KEY_COMMENTER_TOKEN, token)
                    .putLong(KEY_COMMENTER_TOKEN_GMT, TimeUtil.currentTimeGmt())
                    .putString(KEY_COMMENTER, json)
                    .apply()
                commenter = response.commenter
                return response.commenter
            }
        }
        return null
    }

    fun signInWithHuaweiTokenAndName(token: String, name: String): Commenter? {
        DebugLog.log(TAG, "signInWithHuaweiTokenAndName")
        val api = CommentoWebClient()
        val tokenResponse = api.requestNewToken() ?: return null
        if (!tokenResponse.success) return null
        val commenterToken = tokenResponse.commenterToken ?: return null
        val loginResponse = api.loginWithHuawei(commenterToken, token)
        if (loginResponse == null) return null
        if (!loginResponse.success) {
            DebugLog.log(TAG, "signInWithHuaweiTokenAndName: error=${loginResponse.message}")
            return null
        }
        val response = api.getSelf(commenterToken) ?: return null
        val commenter = response.commenter ?: return null
        // The name is sent to the server before anything is stored; if this fails, no token is
        // saved.
        val nameResponse = api.updateName(commenterToken, name) ?: return null
        DebugLog.log(TAG, "signInWithHuaweiTokenAndName: updating name success=${nameResponse.success}")
        if (!nameResponse.success) return null
        this.customName = name
        // The local copy gets the new name so the cached JSON and the returned commenter, the same
        // object, carry it.
        commenter.name = name
        val json = commenter.toJson()
        prefs.edit()
            .putString(KEY_COMMENTER_TOKEN, commenterToken)
            .putLong(KEY_COMMENTER_TOKEN_GMT, TimeUtil.currentTimeGmt())
            .putString(KEY_COMMENTER, json)
            .apply()
        this.commenter = commenter
        return response.commenter
    }

    /**
     * Finds an existing comment in in-memory comment tree
     */
    private fun findComment(parentCommentHex: String): CommentItem? {
        // Depth-first over roots in list order; the first item with a matching hex is returned.
        for (item in comments) {
            if (parentCommentHex == item.commentHex) {
                return item
            } else {
                val result = findInSubtree(item, parentCommentHex)
                if (result != null) return result
            }
        }
        return null
    }

    private fun findInSubtree(item: CommentItem, parentCommentHex: String): CommentItem? {
        for (child in item.children) {
            if (child.commentHex == parentCommentHex) {
                return child
            } else if (child.children.isNotEmpty()) {
                val result = findInSubtree(child, parentCommentHex)
                if (result != null) return result
            }
        }

        return null
    }

    private fun convertComments(tempResponse: CommentListResponse): List<CommentItem> {
        val treeBuilder = CommentTreeBuilder()
        // The builder receives the current commenter, which may be null when nobody is signed in.
        treeBuilder.commenter = commenter

        AppLog.info(TAG, "convertCommentListResponse: ${tempResponse.comments.size} comments")
        val startTime = TimeUtil.currentTimeGmt()
        // A null parent makes the builder produce root items.
        val newList = treeBuilder.buildTree(tempResponse.comments, tempResponse.commenters, null)
        AppLog.info(TAG, "convertCommentListResponse: ${newList.size} root items")
        AppLog.info(TAG, "convertCommentListResponse: finished after ${(TimeUtil.currentTimeGmt() - startTime) / 1000f} ms")
        return newList
    }

    /**
     * Only prints the stack trace.
     */
    private class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "CommentsRepository"
        private const val KEY_COMMENTER_TOKEN = "commenterToken"
        /**
         * Written at sign-in and removed at sign-out; nothing here reads it back.
         */
        private const val KEY_COMMENTER_TOKEN_GMT = "commenterTokenGmt"
        private const val KEY_COMMENTER = "commenter"
        private const val KEY_CUSTOM_NAME = "customName"
    }
}
