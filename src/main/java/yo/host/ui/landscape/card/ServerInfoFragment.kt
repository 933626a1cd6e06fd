/*
 * Fills a given view's info text from the item stored in the fragment's arguments. newInstance
 * stores the item under "item" and attach reads it back, so attach only works on a fragment made
 * by newInstance.
 */
package yo.host.ui.landscape.card

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * Tells where the card's landscape comes from: bundled with the app, or its server address.
 */
class ServerInfoFragment : Fragment() {
    fun attach(view: ViewGroup) {
        val item = requireArguments().getParcelable<LandscapeViewItem>("item")!!
        // A native landscape shows the translated label; any other shows its raw landscape id.
        view.findViewById<TextView>(R.id.info).text =
            if (LandscapeInfo.isNative(item.landscapeId)) Localization.translate("Bundled landscape") else item.landscapeId
    }

    companion object {
        fun newInstance(item: LandscapeViewItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            fragment.arguments = Bundle().apply { putParcelable("item", item) }
            return fragment
        }
    }
}
