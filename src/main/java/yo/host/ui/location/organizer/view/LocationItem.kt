package yo.host.ui.location.organizer.view

import android.view.View
import yo.lib.mp.model.location.GeoLocationInfo

/**
 * A row of the location list. A plain item is the "current location" row.
 */
open class LocationItem(val title: String) {
    var summary: String? = null
    var isSelected = false
}

/**
 * A row that stands for a location: the home, a recent location, or a search suggestion (which
 * carries the server's info until it is picked).
 */
class LocationListItem(val locationId: String, title: String, val kind: Int) : LocationItem(title) {
    var info: GeoLocationInfo? = null

    /**
     * On the home row: the home follows the device's location.
     */
    var isTracking = false

    /**
     * The values of kind. Home and recent rows get a menu button, only the home row gets a
     * tracking box, and only recent rows can be dragged or swiped.
     */
    companion object {
        const val HOME = 0
        const val RECENT = 1
        const val SUGGESTION = 2
    }
}

/**
 * A tap on a row's menu button: the button to anchor the menu at, and the row.
 */
class ItemSelection(val anchor: View, val item: LocationItem)
