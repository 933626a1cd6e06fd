/*
 * Lets only the recent-location rows be dragged up and down and swiped away in either direction,
 * and forwards the adapter positions to the two listeners. It changes no data itself: the
 * listeners must update the list and notify the adapter. A row's kind is read from the item the
 * LocationSearchView.Holder was bound to.
 */
package yo.host.ui.location.organizer.view

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag to reorder and swipe to remove, for the recent locations' rows only.
 */
class LocationListController : ItemTouchHelper.Callback() {
    private var moveListener: ((Int, Int) -> Unit)? = null
    private var removeListener: ((Int) -> Unit)? = null

    fun setMoveListener(listener: (Int, Int) -> Unit) {
        moveListener = listener
    }

    fun setRemoveListener(listener: (Int) -> Unit) {
        removeListener = listener
    }

    /**
     * Holders of another type, or with no item bound, count as not recent.
     */
    private fun isRecent(holder: RecyclerView.ViewHolder): Boolean {
        val item = (holder as? LocationSearchView.Holder)?.item
        return item is LocationListItem && item.kind == LocationListItem.RECENT
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // No flags means the current-location, home and suggestion rows can be neither dragged nor
        // swiped.
        if (!isRecent(viewHolder)) return 0
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // A recent row cannot be dropped onto any other kind of row, so it never passes the home
        // or current-location rows.
        return isRecent(target)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning true tells ItemTouchHelper the move took place; the listener has to reorder
        // the data and report it to the adapter.
        moveListener?.invoke(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // After a swipe the row stays swiped off until the listener removes it from the adapter or
        // reports it changed.
        removeListener?.invoke(viewHolder.bindingAdapterPosition)
    }
}
