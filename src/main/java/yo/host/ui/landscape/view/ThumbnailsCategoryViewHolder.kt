/*
 * Fills the thumbnails container with five landscape cell views of one fixed square size when the
 * holder is created, then reports view type 4.
 */
package yo.host.ui.landscape.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import yo.app.R

class ThumbnailsCategoryViewHolder(itemView: View, size: Int) : LandscapeViewHolder(itemView) {
    private val thumbnailsContainer: ViewGroup = itemView.findViewById(R.id.thumbnails)

    init {
        // The range 0..4 is inclusive, so five cells are added.
        for (i in 0..4)  {
            thumbnailsContainer.addView(createThumbnailView(size, itemView as ViewGroup))
        }
    }


    companion object {
        /**
         * The cell is inflated unattached. The parent is used only to build its layout params. The
         * same params object is then given to the root view, so the whole cell is size by size.
         */
        fun createThumbnailView(size: Int, parent: ViewGroup): View {
            val inflater = parent.context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val thumbnailSection = view.findViewById<View>(R.id.thumbnail_section)
            var params = thumbnailSection.layoutParams
            params.width = size
            params.height = size
            view.layoutParams = params
            return view
        }
    }

    override fun getViewType(): Int {
        return 4
    }

}
