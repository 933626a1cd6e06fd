package yo.host.ui.landscape.organizer.location

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * The device's location as the location search sees it: the permissions that reading it takes,
 * and whether the app holds one.
 */
class AndroidLocationSource(activity: Activity) {
    /**
     * Application context, so the source doesn't keep the activity.
     */
    private val context = activity.applicationContext

    val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    val isPermissionGranted: Boolean
        get() = permissions.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}
