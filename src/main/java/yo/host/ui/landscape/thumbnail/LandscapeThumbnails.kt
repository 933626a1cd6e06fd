package yo.host.ui.landscape.thumbnail

import yo.host.ui.landscape.view.LandscapeViewItem
import yo.landscape.catalog.LandscapeCatalog
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.model.landscape.LoadShowcaseTask

object LandscapeThumbnails {
    /**
     * The item's thumbnail on the server; a bundled landscape without one has its own by name.
     */
    @JvmStatic
    fun getThumbnailUrl(item: LandscapeViewItem): String {
        val url = item.thumbnailUrl
        // A showcase thumbnail path wins. Otherwise a native landscape uses its stripped id as the
        // file name, and every other landscape shares default.png.
        if (url != null) return LoadShowcaseTask.serverUrl(url)
        val name = if (LandscapeInfo.isNative(item.landscapeId)) LandscapeCatalog.stripNativePrefix(item.landscapeId) else "default"
        return LoadShowcaseTask.serverUrl("showcase/thumbnails/$name.png")
    }
}
