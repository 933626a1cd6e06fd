package yo.host.ui.landscape.repository

import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.valdero.core.PhotoLoader

object LandscapeItemFactory {
    /**
     * The list item of a landscape in the category; the user's own ones ("author") are favourites.
     */
    @JvmStatic
    fun create(category: String, info: LandscapeInfo, photoLoader: PhotoLoader?): LandscapeViewItem {
        val item = LandscapeViewItem(category, info.id)
        item.landscapeInfo = info
        // The id stands in for a missing manifest name; CategoryRepository overwrites the name
        // anyway.
        item.name = info.manifest.name ?: info.id
        item.favorite = category == "author"
        return item
    }
}
