package yo.valdero.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.io.File
import yo.lib.gl.stage.landscape.LandscapeLoadTask

/**
 * The photo editor's entry: it makes (ACTION_OPEN_NEW_PHOTO) or opens (ACTION_OPEN_LANDSCAPE,
 * ACTION_OPEN_PROPERTIES) the user's photo landscape, a folder with the photo and its manifest,
 * and answers the landscape's "file://" id as the result's data, with "param_landscape_updated"
 * when it made the landscape. The editing screens are not part of this build: the landscape is
 * kept as it is.
 */
class ValdeRoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.data
        // Only a new-photo action with data makes a landscape; any other action answers the given
        // uri as it is.
        val made = intent.action == ACTION_OPEN_NEW_PHOTO && source != null
        // made is true only when source is non-null, so the !! cannot throw here.
        val id = if (made) createLandscape(source!!) else source
        // A null id, from no data or an unopened photo, gives RESULT_CANCELED.
        setResult(if (id == null) RESULT_CANCELED else RESULT_OK,
                Intent().setData(id).putExtra("param_landscape_updated", made))
        finish()
    }

    private fun createLandscape(photo: Uri): Uri? {
        // Named by the current millisecond, so two calls in the same millisecond share a folder.
        val dir = File(filesDir, "landscape/photo_" + System.currentTimeMillis())
        dir.mkdirs()
        // A null stream gives no landscape; the folder made above stays.
        val input = contentResolver.openInputStream(photo) ?: return null
        // use closes both streams, even when the copy throws.
        input.use { File(dir, LandscapeLoadTask.PHOTO_FILE).outputStream().use { out -> it.copyTo(out) } }
        // The manifest is written only after the photo is copied.
        File(dir, LandscapeLoadTask.MANIFEST_FILE).writeText("{\"name\": \"Photo\"}")
        return Uri.fromFile(dir)
    }

    companion object {
        const val ACTION_OPEN_NEW_PHOTO = "yo.valdero.activity.ACTION_OPEN_NEW_PHOTO"
    }
}
