/*
 * Thumbnails come from the shared downloader at the size last set. A cache hit is set at once
 * without signalling onReady. A download sets the bitmap only if the view still shows that
 * address, and then signals onReady. dispose turns off pending callbacks and tells onCleared
 * listeners once.
 */
package yo.host.ui.landscape.thumbnail

import android.app.Activity
import android.widget.ImageView
import kit.android.geometry.IntSize
import rs.lib.mp.event.Signal
import yo.host.ui.landscape.common.ThumbnailLoader
import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * Shows landscape thumbnails in image views; onReady tells which list cell got its picture.
 */
class ImageViewThumbnailLoader(private val activity: Activity) : ThumbnailLoader {
    @JvmField
    val onReady = Signal<ThumbnailLoader.Result>()

    @JvmField
    val onCleared = Signal<Any>()

    private var size = IntSize(1, 1)
    private var active = true

    fun setThumbnailSize(size: IntSize) {
        this.size = size
    }

    override fun setActive(active: Boolean) {
        this.active = active
    }

    fun loadThumbnail(position: Int, item: LandscapeViewItem, view: ImageView) {
        val url = LandscapeThumbnails.getThumbnailUrl(item)
        // A recycled view gets a new tag, so a late download for its old item is not shown in it.
        view.tag = url
        val cached = ThumbnailDownloader.cached(url, size.width, size.height)
        if (cached != null) {
            view.setImageBitmap(cached)
            return
        }
        // onReady fires even when the view moved on, naming the position and item that finished.
        ThumbnailDownloader.load(url, size.width, size.height) { bitmap ->
            if (!active || bitmap == null || activity.isDestroyed) return@load
            if (view.tag == url) view.setImageBitmap(bitmap)
            onReady.dispatch(ThumbnailLoader.Result(position, item))
        }
    }

    fun dispose() {
        active = false
        onReady.removeAll()
        // onCleared is dispatched before its listeners are removed, so each current listener hears
        // it exactly once.
        onCleared.dispatch(this)
        onCleared.removeAll()
    }
}
