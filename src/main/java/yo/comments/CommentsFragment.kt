/*
 * onCreate() reads the landscape and an optional comment id from the arguments. It wires the
 * activity-scoped CommentsViewModel and SignInViewModel to each other and to toasts, sharing and
 * status, then starts the first load. attachAdapter() gives the card's CommentsAdapter a listener
 * that forwards row actions to the view model. The adapter is refilled from the current comments
 * after each change, sent comment or loaded reply.
 */
package yo.comments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.comments.CommentItem
import app.comments.CommentsViewModel
import app.comments.SignInViewModel
import yo.host.ui.landscape.organizer.model.LoadState

/**
 * The comments of a landscape, without a view of its own: it starts the load, joins the comment
 * and sign-in view models, and binds the list adapter the card hands it.
 */
class CommentsFragment : Fragment() {
    companion object {
        /**
         * Both values travel in the arguments bundle, so they are kept when the fragment is
         * recreated; commentHex may be null.
         */
        fun newInstance(landscapeId: String, commentHex: String?) = CommentsFragment().apply {
            arguments = Bundle().apply {
                putString("landscapeId", landscapeId)
                putString("commentHex", commentHex)
            }
        }
    }

    var onStatusChanged: ((LoadState) -> Unit)? = null
    private var adapter: CommentsAdapter? = null
    private lateinit var viewModel: CommentsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        val viewModel = ViewModelProvider(activity)[CommentsViewModel::class.java]
        this.viewModel = viewModel
        val signInViewModel = ViewModelProvider(activity)[SignInViewModel::class.java]
        val args = requireArguments()
        // A missing landscapeId throws IllegalStateException here through checkNotNull.
        viewModel.setLandscapeId(checkNotNull(args.getString("landscapeId")))
        viewModel.setPendingReplyId(args.getString("commentHex"))
        // Observers follow this fragment's lifecycle; comments that arrive before an adapter is
        // attached are skipped, and refresh() catches up later.
        viewModel.getStatus().observe(this) { onStatusChanged?.invoke(it) }
        viewModel.comments.observe(this) { adapter?.setComments(it) }
        viewModel.setOnSignInRequired { signInViewModel.signIn() }
        // Sign-in closes a loop: the view model asks, the sign-in model signs in, and its token
        // goes back to the view model.
        signInViewModel.onSignedIn = { token -> viewModel.onSignInSuccess(token) }
        viewModel.setOnCommentSent { _, _ -> refresh() }
        viewModel.setOnError { message, _ -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
        // Selecting an item only scrolls to it when a scroller is set, with nothing to run
        // afterwards.
        viewModel.setOnItemSelected { position, _ -> viewModel.onScrollToItem?.invoke(position) {} }
        viewModel.setOnShareRequested { subject, body ->
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
            startActivity(Intent.createChooser(intent, subject))
        }
        viewModel.loadInitial()
    }

    fun attachAdapter(adapter: CommentsAdapter) {
        val attached = this.adapter === adapter
        this.adapter = adapter
        adapter.listener = object : CommentsAdapter.Listener {
            override fun onShown(comment: CommentItem) = viewModel.onCommentShown(comment)

            override fun onReply(position: Int, comment: CommentItem) {
                // Replying needs a fragment tagged "ReplyFragment" in the same fragment manager;
                // without one the tap is ignored. With a scroller, the reply box expands only
                // after the row has been scrolled to.
                val reply = parentFragmentManager.findFragmentByTag("ReplyFragment") as? ReplyFragment ?: return
                val scroll = viewModel.onScrollToItem
                if (scroll == null) reply.expand(comment) else scroll(position) { reply.expand(comment) }
            }

            override fun onShowReplies(comment: CommentItem) = viewModel.loadMore(comment) { result ->
                if (result.state == LoadState.SUCCESS) refresh()
            }

            override fun onDelete(comment: CommentItem) = viewModel.deleteComment(comment)

            override fun onReport(position: Int) = viewModel.shareComment(position)

            override fun canDelete(comment: CommentItem): Boolean {
                // Deleting is allowed for moderators and for the comment's author, matched by
                // name; with no signed-in commenter, nothing can be deleted.
                val commenter = viewModel.getCommenter().value ?: return false
                return viewModel.getCommentCount().isModerator || comment.commenter.name == commenter.name
            }
        }
        // the card attaches from its header's bind, inside the list's layout: the rows come after it,
        // and a header bound again (as the rows change) finds the adapter up to date
        if (!attached) Handler(Looper.getMainLooper()).post { refresh() }
    }

    private fun refresh() {
        viewModel.comments.value?.let { adapter?.setComments(it) }
    }
}
