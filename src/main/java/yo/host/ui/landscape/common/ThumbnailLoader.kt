package yo.host.ui.landscape.common

import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * Loads landscape thumbnails; an inactive loader shows nothing more.
 */
interface ThumbnailLoader {
    /**
     * After setActive(false), pending loads are not shown.
     */
    fun setActive(active: Boolean)

    /**
     * A thumbnail is ready for the item at the position of its list.
     */
    class Result(@JvmField val position: Int, @JvmField val item: LandscapeViewItem)
}
