package yo.host.ui.landscape

import android.os.Bundle
import android.widget.FrameLayout
import app.ui.SingleFragmentActivity
import rs.lib.mp.AsyncResources
import yo.app.R
import yo.host.AppHost

/**
 * Hosts the landscape organizer once the app has loaded. The intent's extras are the organizer's
 * arguments (landscapeId, locationName, isGeoLocation, selectMode); its result's data is the
 * picked landscape's id.
 */
open class LandscapeOrganizerActivity : SingleFragmentActivity<LandscapeOrganizerFragment>(
    AsyncResources(AppHost.getInstance().requestLoad()), R.id.fragment_container
) {
    override fun doCreate(savedInstanceState: Bundle?) {
        val container = FrameLayout(this)
        // The id must match the container given to the superclass, since the fragment is placed
        // there.
        container.id = R.id.fragment_container
        setContentView(container)
    }

    override fun doCreateFragment(savedInstanceState: Bundle?): LandscapeOrganizerFragment {
        val fragment = LandscapeOrganizerFragment()
        // An empty bundle when the intent has no extras, so the fragment's arguments are never
        // null.
        fragment.arguments = intent.extras ?: Bundle()
        return fragment
    }
}
