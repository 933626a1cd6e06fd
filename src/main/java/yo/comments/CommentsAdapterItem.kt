package yo.comments

import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentItem

/** A comment as a list row; viewHolder is the row's view while it is bound. */
class CommentsAdapterItem(val comment: CommentItem) {
    val commentId: String get() = comment.commentHex
    /**
     * Set on bind and cleared on rebind or recycle by CommentsAdapter.
     */
    var viewHolder: RecyclerView.ViewHolder? = null
}
