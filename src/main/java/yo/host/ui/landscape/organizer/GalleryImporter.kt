package yo.host.ui.landscape.organizer

import android.Manifest
import android.os.Build
import app.styles.PermissionCallback
import yo.host.ui.landscape.organizer.state.PermissionState

/**
 * Importing a picture from the gallery needs the permission to read images (request 124); the
 * callback runs once it is granted.
 */
class GalleryImporter(private val onGranted: () -> Unit) {
    private val importPermissionState = PermissionState(
        124,
        arrayOf(if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE),
        "Access to photos is needed to make a landscape of your picture",
        object : PermissionCallback() {
            override fun onResult(grantResults: IntArray) = onGranted()
        })

    fun getImportPermissionState(): PermissionState = importPermissionState
}
