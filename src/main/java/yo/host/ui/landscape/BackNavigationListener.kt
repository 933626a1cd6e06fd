package yo.host.ui.landscape

import android.view.View
import androidx.fragment.app.FragmentActivity

/**
 * The toolbar's back arrow: the same as the back key.
 */
class BackNavigationListener(private val activity: FragmentActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Goes through the dispatcher, so registered back callbacks run before the activity
        // finishes.
        activity.onBackPressedDispatcher.onBackPressed()
    }
}
