package yo.valdero.core

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/**
 * Reads the photo of a user's landscape ("file://" folder id).
 */
class PhotoLoader(private val activity: Activity) {
    fun load(landscapeId: String): Bitmap? {
        // A uri without a path gives null.
        val path = Uri.parse(landscapeId).path ?: return null
        // decodeFile answers null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(File(path, "photo.jpg").absolutePath)
    }
}
