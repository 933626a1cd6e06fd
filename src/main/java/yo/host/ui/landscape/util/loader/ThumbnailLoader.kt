/*
 * Wraps the shared downloader for one landscape at a time. Sizes are floats cut to whole pixels,
 * e.g. 120.7 by 80.2 loads 120 by 80; the default is 1 by 1. After dispose, or once the activity
 * is destroyed, results are dropped.
 */
package yo.host.ui.landscape.util.loader

import android.app.Activity
import android.graphics.Bitmap
import lib.android.geom.Size
import rs.lib.mp.event.Signal
import yo.host.ui.landscape.thumbnail.ThumbnailDownloader
import yo.host.ui.landscape.thumbnail.LandscapeThumbnails
import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * Loads one landscape's thumbnail at a size; onLoaded gets the bitmap.
 */
class ThumbnailLoader(private val activity: Activity) {
    @JvmField
    val onLoaded = Signal<Bitmap>()
    private var size = Size(1f, 1f)
    private var disposed = false

    fun setSize(size: Size) {
        this.size = size
    }

    fun load(item: LandscapeViewItem) {
        ThumbnailDownloader.load(LandscapeThumbnails.getThumbnailUrl(item), size.width.toInt(), size.height.toInt()) { bitmap ->
            if (!disposed && bitmap != null && !activity.isDestroyed) onLoaded.dispatch(bitmap)
        }
    }

    fun dispose() {
        disposed = true
        onLoaded.removeAll()
    }
}
