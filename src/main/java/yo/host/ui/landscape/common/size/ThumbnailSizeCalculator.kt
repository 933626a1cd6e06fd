package yo.host.ui.landscape.common.size

import android.app.Activity
import yo.app.R

object ThumbnailSizeCalculator {
    /**
     * The thumbnail's side in pixels: about a third of the screen's shorter side, within the
     * dimens' bounds.
     */
    @JvmStatic
    fun calculate(activity: Activity): Int {
        val res = activity.resources
        val metrics = res.displayMetrics
        // A third of the shorter side, e.g. a 1080×1920 screen gives 360 before the bounds apply.
        val side = minOf(metrics.widthPixels, metrics.heightPixels) / 3
        // coerceIn throws when the min dimen is above the max.
        return side.coerceIn(res.getDimensionPixelSize(R.dimen.organizer_thumbnail_min), res.getDimensionPixelSize(R.dimen.organizer_thumbnail_max))
    }
}
