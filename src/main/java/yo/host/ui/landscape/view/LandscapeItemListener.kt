/*
 * Receives a landscape cell's thumbnail requests, taps and long presses.
 */
package yo.host.ui.landscape.view

import android.widget.ImageView

interface LandscapeItemListener {
    fun onThumbnailRequested(position: Int, item: LandscapeViewItem, iconView: ImageView)

    fun onClick(position: Int, item: LandscapeViewItem)

    fun onLongClick(position: Int, item: LandscapeViewItem): Boolean
}
