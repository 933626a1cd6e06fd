/*
 * Inflates a reply box into a host view with attach, keeps it hidden until expand names a comment,
 * and on the send button posts the trimmed text as a reply to that comment through the
 * activity-scoped CommentsViewModel. The comment field doubles as the expanded flag, and expand
 * and collapse both report the change to onExpandedChanged. attach has to run first, because
 * before it expand does nothing.
 */
package yo.comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.comments.CommentItem
import app.comments.CommentsViewModel
import yo.app.R
import yo.host.ui.landscape.organizer.model.LoadState

/** The reply box at the foot of the card: expanded for one comment, sends the reply to it. */
class ReplyFragment : Fragment() {
    var onExpandedChanged: ((Boolean) -> Unit)? = null
    private var box: View? = null
    private var comment: CommentItem? = null

    fun attach(host: ViewGroup) {
        val view = LayoutInflater.from(host.context).inflate(R.layout.comment_reply, host, false)
        host.addView(view)
        view.visibility = View.GONE
        view.findViewById<View>(R.id.comment_send)!!.setOnClickListener { send() }
        this.box = view
    }

    fun isExpanded(): Boolean = comment != null

    fun expand(comment: CommentItem) {
        // Before attach the box is null, so the comment is not kept and isExpanded stays false.
        val view = box ?: return
        this.comment = comment
        view.findViewById<TextView>(R.id.comment_reply_title)!!.text = comment.commenter.name
        view.visibility = View.VISIBLE
        onExpandedChanged?.invoke(true)
    }

    fun collapse() {
        comment = null
        box?.visibility = View.GONE
        onExpandedChanged?.invoke(false)
    }

    private fun send() {
        val comment = comment ?: return
        val edit = checkNotNull(box).findViewById<EditText>(R.id.comment_edit_text)!!
        val text = edit.text.toString().trim()
        // Whitespace-only input, e.g. "  ", trims to empty and sends nothing.
        if (text.isEmpty()) return
        val viewModel = ViewModelProvider(requireActivity())[CommentsViewModel::class.java]
        // The text is cleared only on SUCCESS; otherwise it stays in the hidden box.
        viewModel.setOnStateChanged { state ->
            if (state == LoadState.SUCCESS) edit.setText("")
        }
        viewModel.replyToComment(text, comment)
        collapse()
    }
}
