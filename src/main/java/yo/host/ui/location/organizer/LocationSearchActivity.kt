/*
 * Shows the location search as its own screen around one LocationOrganizerFragment and turns the
 * fragment's presenter events into Android calls. doCreateFragment builds the picker, puts the
 * home-search flag into its arguments, hands the intent extras to the presenter as a restored
 * state, and binds it; doCreate binds any fragment the base class already holds. A finish sets the
 * activity result, a hide request closes the screen, and a permission request is sent through
 * ActivityCompat, with its callback kept until onRequestPermissionsResult hands it the grants.
 */
package yo.host.ui.location.organizer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import app.styles.PermissionCallback
import app.ui.SingleFragmentActivity
import rs.lib.mp.AsyncResources
import yo.app.R
import yo.host.AppHost

/**
 * The location search as a screen of its own (the main screen's "Change", the first home search):
 * takes the search bundle of MainFragment.createLocationSearchBundle in its extras (and
 * "initialHomeSearch"), and answers a pick with "extraLocationId" and "initialHomeSearch".
 */
class LocationSearchActivity : SingleFragmentActivity<LocationOrganizerFragment>(
    AsyncResources(AppHost.getInstance().requestLoad()), R.id.location_search_fragment) {
    /**
     * The pending permission request's callback; a newer request replaces it.
     */
    private var permissionCallback: PermissionCallback? = null

    override fun doCreate(savedInstanceState: Bundle?) {
        val container = FrameLayout(this)
        container.id = R.id.location_search_fragment
        setContentView(container)
        fragment?.let { bind(it) }
    }

    override fun doCreateFragment(savedInstanceState: Bundle?): LocationOrganizerFragment {
        val fragment = LocationOrganizerFragment.createPickerInstance()
        // The flag goes in under "initial_home_search", not the extra's own "initialHomeSearch";
        // requireArguments() throws if createPickerInstance set no arguments.
        fragment.requireArguments().putBoolean("initial_home_search", intent.getBooleanExtra("initialHomeSearch", false))
        intent.extras?.let { fragment.presenter.onRestoreInstanceState(it) }
        bind(fragment)
        return fragment
    }

    private fun bind(fragment: LocationOrganizerFragment) {
        val presenter = fragment.presenter
        presenter.onFinish.add { result ->
            val data = Intent()
            data.putExtra("extraLocationId", result.locationId)
            data.putExtra("initialHomeSearch", presenter.isInitialHomeSearch())
            // Only a picked location id gives RESULT_OK; a home pick has a null id and is reported
            // as RESULT_CANCELED, though the data still carries both extras.
            setResult(if (result.locationId != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        }
        // Hiding the search ends the screen; a result set beforehand by the finish handler is the
        // one delivered.
        presenter.onVisibilityRequest.add { visible -> if (visible == false) finish() }
        presenter.onRequestPermissions.add { event ->
            permissionCallback = event.callback
            ActivityCompat.requestPermissions(this, event.permissions, PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes belong to the base class.
        if (requestCode != PERMISSION_REQUEST) return
        val callback = permissionCallback ?: return
        // Cleared before the call, so a second answer for the same request finds nothing to run.
        permissionCallback = null
        callback.onResult(grantResults)
    }

    private companion object {
        const val PERMISSION_REQUEST = 1
    }
}
