package yo.host.ui.landscape.repository

import android.net.Uri
import java.io.File
import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * The user's own photo landscapes: a landscape's folder is named by its "file://" id. Removing
 * one deletes its folder.
 */
object AuthorLandscapes : LandscapeIdList("author", 1000) {
    override fun remove(item: LandscapeViewItem, callback: (Boolean) -> Unit) {
        super.remove(item) { found ->
            val path = Uri.parse(item.landscapeId).path
            // The folder is deleted only when the id was in the list; an id without a path, or a
            // folder that no longer exists, still counts as success.
            callback(found && (path == null || !File(path).exists() || File(path).deleteRecursively()))
        }
    }
}
