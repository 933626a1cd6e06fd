/*
 * Inflates the floating add button and passes its clicks on to the enclosing organizer fragment.
 */
package yo.host.ui.landscape

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import yo.app.R

/**
 * The organizer's floating button: it adds a landscape of the user's photo.
 */
class SpeedDialFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_organizer_speed_dial, container, false)
        // The as? cast gives null when the parent is another fragment or absent, and clicks then
        // do nothing.
        val parent = parentFragment as? LandscapeOrganizerFragment
        view.findViewById<View>(R.id.button).setOnClickListener { parent?.onAddLandscapeClick() }
        return view
    }
}
