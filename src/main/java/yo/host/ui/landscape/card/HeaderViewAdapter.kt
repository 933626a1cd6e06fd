/*
 * Supplies the card's single header row. It inflates the header layout and leaves all of its
 * content to the listener, which onBound calls on each bind. notifyChanged rebinds row 0, which is
 * how the owner refreshes the header after its data changes.
 */
package yo.host.ui.landscape.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * The card's header row; the listener fills it once bound.
 */
class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun onBound(view: View)
    }
}

class HeaderViewAdapter(private val listener: HeaderViewHolder.Listener) : RecyclerView.Adapter<HeaderViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.landscape_card_header, parent, false))

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) = listener.onBound(holder.itemView)

    override fun getItemCount() = 1

    override fun getItemId(position: Int) = HEADER_ID

    override fun getItemViewType(position: Int) = R.layout.landscape_card_header

    fun notifyChanged() = notifyItemChanged(0)

    companion object {
        // Different from FooterViewAdapter's -2, so the header and footer rows never share an id.
        const val HEADER_ID = -1L
    }
}
