/*
 * Fills a card view handed to attach with a landscape's name and thumbnail. attach also asks the
 * activity's CardViewModel to load the item. update can be called again to redraw; it disposes the
 * previous thumbnail loader before making a new one.
 */
package yo.host.ui.landscape.card

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import lib.android.geom.Size
import yo.app.R
import yo.host.ui.landscape.common.size.ThumbnailSizeCalculator
import yo.host.ui.landscape.util.loader.ThumbnailLoader
import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * The landscape's picture and name on a card; attaching it starts the card's load (CardViewModel).
 */
class CardFragment : Fragment() {
    private var cardView: View? = null
    private var loader: ThumbnailLoader? = null

    /**
     * Read from the arguments on each access, so the fragment must be made by newInstance or
     * requireArguments throws.
     */
    private val item: LandscapeViewItem
        get() = requireArguments().getParcelable("item")!!

    fun attach(view: View) {
        this.cardView = view
        // The model belongs to the activity, so every card of that activity shares one
        // CardViewModel.
        ViewModelProvider(requireActivity()).get(CardViewModel::class.java).load(item)
        update()
    }

    fun update() {
        // Before attach has given a view, update does nothing.
        val view = cardView ?: return
        view.findViewById<TextView>(R.id.title).text = item.name
        val image = view.findViewById<ImageView>(R.id.thumbnail)
        loader?.dispose()
        // A square twice the calculated thumbnail size, e.g. 120 gives 240 by 240.
        val size = ThumbnailSizeCalculator.calculate(requireActivity()) * 2f
        val thumbnailLoader = ThumbnailLoader(requireActivity())
        thumbnailLoader.setSize(Size(size, size))
        thumbnailLoader.onLoaded.add { image.setImageBitmap(it) }
        thumbnailLoader.load(item)
        loader = thumbnailLoader
    }

    override fun onDestroy() {
        // Only the last loader is still held; earlier ones were disposed in update.
        loader?.dispose()
        super.onDestroy()
    }

    companion object {
        fun newInstance(item: LandscapeViewItem): CardFragment {
            val fragment = CardFragment()
            fragment.arguments = Bundle().apply { putParcelable("item", item) }
            return fragment
        }
    }
}
