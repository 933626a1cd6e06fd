/*
 * A list row of view type 6 that hands its banner container to the native ad controller. bind
 * passes the adapter position, and release returns the same container.
 */
package yo.host.ui.landscape.view

import android.view.View
import android.view.ViewGroup
import yo.app.R
import yo.app.view.ads.NativeBannerViewController

/**
 * The row of a native ad banner; the controller fills its container.
 */
class BannerCategoryViewHolder(itemView: View, private val controller: NativeBannerViewController) : LandscapeViewHolder(itemView) {
    override fun getViewType() = 6

    fun bind(position: Int, category: CategoryViewItem) {
        controller.bind(position, itemView.findViewById<ViewGroup>(R.id.banner_container))
    }

    fun release() {
        controller.release(itemView.findViewById<ViewGroup>(R.id.banner_container))
    }
}
