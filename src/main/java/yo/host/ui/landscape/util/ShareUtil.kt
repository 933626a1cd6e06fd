/*
 * Builds share intents for the user's own landscapes. The landscape id is read as a uri: a local
 * one points at a folder whose photo.jpg is exposed through the file provider, and any other is
 * sent as it stands.
 */
package yo.host.ui.landscape.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import yo.lib.gl.stage.landscape.LandscapeInfo

object ShareUtil {
    /**
     * Shares the user's landscape: a content landscape as it is, a folder's photo through the
     * file provider.
     */
    @JvmStatic
    fun createShareIntent(activity: Activity, info: LandscapeInfo): Intent {
        val uri = Uri.parse(info.id)
        val stream = if (LandscapeInfo.isLocal(info.id)) {
            FileProvider.getUriForFile(activity, "yo.app.fileprovider", File(uri.path, "photo.jpg"))
        } else uri
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, stream)
        // Lets the receiving app read the content uri without holding its own permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    @JvmStatic
    fun createChooser(intent: Intent): Intent = Intent.createChooser(intent, "Share")
}
