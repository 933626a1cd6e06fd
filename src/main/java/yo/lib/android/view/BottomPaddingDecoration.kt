/*
 * Reads the double content margin once, in pixels, and gives it as the bottom offset only to the
 * row at the adapter's last position.
 */
package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * Leaves a margin under the list's last row.
 */
class BottomPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val padding = context.resources.getDimensionPixelSize(R.dimen.double_content_margin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // For example, ten items give last = 9, so only position 9 gets the margin and every other
        // row gets zero.
        val last = (parent.adapter?.itemCount ?: 0) - 1
        outRect.bottom = if (parent.getChildAdapterPosition(view) == last) padding else 0
    }
}
