// Stand-in for the native ad banners: the ad service can't run here, so it shows no ad (README).
package yo.app.view.ads

import android.view.View
import android.view.ViewGroup

/**
 * Native ad banners in the organizer's banner rows. Stand-in: no ad service, so a banner row
 * stays empty and hidden.
 */
class NativeBannerViewController(val personalizedAds: Boolean) {
    /**
     * Empties and hides the row, so a recycled row keeps nothing from an earlier bind.
     */
    fun bind(position: Int, container: ViewGroup) {
        container.removeAllViews()
        container.visibility = View.GONE
    }

    /**
     * Leaves the row's visibility as it is.
     */
    fun release(container: ViewGroup) {
        container.removeAllViews()
    }

    fun stopAll() {
    }
}
