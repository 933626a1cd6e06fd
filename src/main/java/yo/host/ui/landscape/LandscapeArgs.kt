package yo.host.ui.landscape

import android.os.Bundle

/**
 * What the organizer is opened with: the landscape now shown, the category to show first, the
 * location and whether it only picks a landscape.
 */
class LandscapeArgs(
    val landscapeId: String?, val locationName: String?, val isGeoLocation: Boolean, val isSelectMode: Boolean,
    val categoryId: String? = null
) {
    companion object {
        /**
         * A null bundle, or missing keys, give nulls and false. The select flag's key is
         * "selectMode", not "isSelectMode".
         */
        fun fromBundle(bundle: Bundle?) = LandscapeArgs(
            bundle?.getString("landscapeId"), bundle?.getString("locationName"),
            bundle?.getBoolean("isGeoLocation") ?: false, bundle?.getBoolean("selectMode") ?: false,
            bundle?.getString("categoryId")
        )
    }
}
