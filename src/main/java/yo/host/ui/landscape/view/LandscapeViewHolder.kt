package yo.host.ui.landscape.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the organizer's category list. View types: 0 loading, 1 list, 2 grid, 3 error,
 * 4 stub, 5 random, 6 banner.
 */
abstract class LandscapeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each subclass returns one fixed code from the list above, e.g. loading returns 0.
     */
    abstract fun getViewType(): Int
}

class LoadingViewHolder(itemView: View) : LandscapeViewHolder(itemView) {
    override fun getViewType() = 0
}
