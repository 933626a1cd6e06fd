/*
 * setComments flattens the comment trees into CommentsAdapterItem rows and redraws the whole list.
 * Each bind links the row item and its holder both ways and reports the comment as shown. Clicks
 * in a row go to the Listener, and with no listener set they do nothing.
 */
package yo.comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentItem
import yo.app.R

/**
 * The comment trees as rows in display order: each comment, then its replies (the same pre-order
 * numbering as CommentsViewModel's positions), indented by level.
 */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {
    interface Listener {
        fun onShown(comment: CommentItem)
        fun onReply(position: Int, comment: CommentItem)
        fun onShowReplies(comment: CommentItem)
        fun onDelete(comment: CommentItem)
        fun onReport(position: Int)
        fun canDelete(comment: CommentItem): Boolean
    }

    var listener: Listener? = null
    private var items: List<CommentsAdapterItem> = emptyList()

    init {
        // Stable ids are the hash of each comment's hex id (see getItemId), so rows keep their
        // identity across full reloads.
        setHasStableIds(true)
    }

    fun setComments(roots: List<CommentItem>) {
        val list = ArrayList<CommentsAdapterItem>()
        // Recursive pre-order walk: roots A (children B, C) and D give rows A, B, C, D.
        fun add(comments: List<CommentItem>) {
            for (comment in comments) {
                list.add(CommentsAdapterItem(comment))
                add(comment.children)
            }
        }
        add(roots)
        items = list
        notifyDataSetChanged()
    }

    fun getItem(position: Int): CommentsAdapterItem = items[position]

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].commentId.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.comment_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Unlinks the item this holder showed before, so an item never points at a holder that now
        // shows another row.
        holder.item?.viewHolder = null
        val item = items[position]
        item.viewHolder = holder
        holder.item = item
        holder.bind(item.comment)
        // Runs on every bind, so a comment scrolled back into view is reported again.
        listener?.onShown(item.comment)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        holder.item?.viewHolder = null
        holder.item = null
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: CommentsAdapterItem? = null
        private val author = view.findViewById<TextView>(R.id.comment_author)!!
        private val text = view.findViewById<TextView>(R.id.comment_text)!!
        private val replies = view.findViewById<View>(R.id.comment_replies)!!
        private val delete = view.findViewById<View>(R.id.comment_delete)!!

        init {
            // Position and comment are read at click time, so they match the row's current
            // binding.
            view.findViewById<View>(R.id.comment_reply)!!.setOnClickListener { comment()?.let { listener?.onReply(bindingAdapterPosition, it) } }
            replies.setOnClickListener { comment()?.let { listener?.onShowReplies(it) } }
            delete.setOnClickListener { comment()?.let { listener?.onDelete(it) } }
            view.findViewById<View>(R.id.comment_report)!!.setOnClickListener { listener?.onReport(bindingAdapterPosition) }
        }

        private fun comment(): CommentItem? = item?.comment

        fun bind(comment: CommentItem) {
            val margin = itemView.resources.getDimensionPixelSize(R.dimen.comment_indent)
            // Start padding grows with depth: an indent of 16 px at level 2 gives 32 px, while
            // top, end and bottom padding stay as they were.
            itemView.setPaddingRelative(margin * comment.level, itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)
            author.text = if (comment.isModerator) "${comment.commenter.name} ★" else comment.commenter.name
            text.text = comment.markdown
            // The replies control shows only for a comment that has replies not yet loaded into
            // its children.
            replies.visibility = if (comment.hasReplies() && comment.children.isEmpty()) View.VISIBLE else View.GONE
            // Delete shows only when the listener allows it; with no listener it stays hidden.
            delete.visibility = if (listener?.canDelete(comment) == true) View.VISIBLE else View.GONE
        }
    }
}
