/*
 * Supplies one fixed row whose look follows the last value given to setStatus. Each setStatus
 * stores the value and rebinds row 0. Binding shows the retry button only for ERROR and the
 * progress view only for PROGRESS, so null or any other status hides both. A tap on retry goes to
 * the listener set last by setRetryListener, or nowhere if none was set.
 */
package yo.host.ui.landscape.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import lib.android.ui.util.view.ViewUtil
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.ui.landscape.organizer.model.LoadState

/**
 * The comments' footer: a spinner while they load, a retry button when loading failed.
 */
class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun onRetry()
    }
}

class FooterViewAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    private var listener: FooterViewHolder.Listener? = null
    private var status: LoadState? = null

    fun setRetryListener(listener: FooterViewHolder.Listener) {
        this.listener = listener
    }

    fun setStatus(status: LoadState?) {
        this.status = status
        // The adapter has only row 0, so this rebinds the whole footer with the new status.
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.landscape_card_footer, parent, false))

    override fun onBindViewHolder(holder: FooterViewHolder, position: Int) {
        val retry = holder.itemView.findViewById<Button>(R.id.button)
        retry.text = Localization.translate("Retry")
        // The listener is read at tap time, so one set after binding still gets the tap.
        retry.setOnClickListener { listener?.onRetry() }
        ViewUtil.setVisible(retry, status == LoadState.ERROR)
        ViewUtil.setVisible(holder.itemView.findViewById(R.id.progress), status == LoadState.PROGRESS)
    }

    override fun getItemCount() = 1

    override fun getItemId(position: Int) = FOOTER_ID

    override fun getItemViewType(position: Int) = R.layout.landscape_card_footer

    companion object {
        /**
         * Negative and different from HeaderViewAdapter's -1, so the two fixed rows keep distinct
         * ids.
         */
        const val FOOTER_ID = -2L
    }
}
