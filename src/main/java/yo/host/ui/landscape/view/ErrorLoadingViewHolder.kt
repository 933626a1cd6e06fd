package yo.host.ui.landscape.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel

/**
 * The footer row shown when loading more categories failed: a message and a retry button.
 */
class ErrorLoadingViewHolder(itemView: View, private val viewModel: LandscapeOrganizerViewModel) : LandscapeViewHolder(itemView) {
    override fun getViewType() = 3

    fun bind() {
        // Texts are translated again on every bind.
        itemView.findViewById<TextView>(R.id.title).text = Localization.translate("Error")
        val button = itemView.findViewById<Button>(R.id.button)
        button.text = Localization.translate("Retry")
        // setOnClickListener replaces the earlier listener, so rebinding does not stack retries.
        button.setOnClickListener { viewModel.onRetryClick() }
    }
}
