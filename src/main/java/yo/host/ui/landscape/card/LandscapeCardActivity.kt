package yo.host.ui.landscape.card

import android.os.Bundle
import android.widget.FrameLayout
import app.ui.SingleFragmentActivity
import rs.lib.mp.AsyncResources
import yo.app.R
import yo.host.AppHost

/**
 * Hosts a landscape's card; the intent's extras are LandscapeCardFragment.createArgs(...), the
 * result is the card's (RESULT_OK with the landscape id as data to open it, 11 deleted, 12 edited).
 */
open class LandscapeCardActivity : SingleFragmentActivity<LandscapeCardFragment>(
    AsyncResources(AppHost.getInstance().requestLoad()), R.id.fragment_container
) {
    /**
     * The card's buttons are Material ones.
     */
    override fun doBeforeCreate(savedInstanceState: Bundle?) {
        // The dialog subclass gets the dialog theme; the full-screen card gets no action bar.
        val name = if (this is LandscapeCardDialogActivity) "Theme.MaterialComponents.Light.Dialog" else "Theme.MaterialComponents.Light.NoActionBar"
        // The theme is looked up by name at run time and set before any view is made, so the
        // card's widgets inflate with it.
        setTheme(resources.getIdentifier(name, "style", packageName))
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        val container = FrameLayout(this)
        container.id = R.id.fragment_container
        setContentView(container)
    }

    override fun doCreateFragment(savedInstanceState: Bundle?): LandscapeCardFragment {
        val fragment = LandscapeCardFragment()
        // Extras are passed as they are; without extras the fragment's arguments are null.
        fragment.arguments = intent.extras
        return fragment
    }
}

/**
 * The card as a dialog, on tablets.
 */
class LandscapeCardDialogActivity : LandscapeCardActivity()
