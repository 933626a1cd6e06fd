package yo.host.ui.landscape.view

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lib.android.ui.util.view.ViewUtil
import yo.app.R

/**
 * A cell of a category's row of landscapes.
 */
abstract class ThumbnailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(position: Int, category: CategoryViewItem, item: LandscapeViewItem)
}

/**
 * A placeholder cell, shown while the category's items load.
 */
class ThumbnailsItemViewHolder(itemView: View) : ThumbnailViewHolder(itemView) {
    /**
     * Binding does nothing; placeholders need no data.
     */
    override fun bind(position: Int, category: CategoryViewItem, item: LandscapeViewItem) {
    }
}

/**
 * A landscape's cell: its thumbnail, name, selection frame and, for a premium landscape not
 * unlocked, the key badge. Taps and long presses go to the listener.
 */
class LandscapeItemViewHolder(itemView: View, private val listener: LandscapeItemListener) : ThumbnailViewHolder(itemView) {
    private val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
    private val keyView: ImageView = itemView.findViewById(R.id.key)
    private val titleView: TextView = itemView.findViewById(R.id.title)

    fun setKeyIcon(icon: Drawable?) {
        keyView.setImageDrawable(icon)
    }

    override fun bind(position: Int, category: CategoryViewItem, item: LandscapeViewItem) {
        titleView.text = item.name
        itemView.isSelected = item.selected
        // Both the cell and its thumbnail section carry the selected state.
        itemView.findViewById<View>(R.id.thumbnail_section).isSelected = item.selected
        ViewUtil.setVisible(keyView, item.premium && !item.unlocked)
        // Clicks read bindingAdapterPosition at tap time, because the bound position may be stale
        // after the list changes.
        itemView.setOnClickListener { listener.onClick(bindingAdapterPosition, item) }
        itemView.setOnLongClickListener { listener.onLongClick(bindingAdapterPosition, item) }
        // Cleared first, so a recycled cell does not show the previous landscape until the new
        // thumbnail arrives.
        thumbnail.setImageDrawable(null)
        listener.onThumbnailRequested(position, item, thumbnail)
    }
}
