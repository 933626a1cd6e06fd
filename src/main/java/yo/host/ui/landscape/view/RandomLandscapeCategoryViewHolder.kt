/*
 * Draws the random-landscape category as a single card, using the first landscape item of the
 * category. bind sets the selection state and a click handler that goes to the view model, the
 * localized texts and their color, the new badge and a square icon size. It then shows a
 * placeholder picture and loads the item's thumbnail in a coroutine. The text colors and the
 * placeholder are computed once per holder and reused on every later bind.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.core.coroutines.CoroutineContexts
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation.CornerType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.picasso.PicassoUtil
import yo.host.picasso.RequestCreatorUtil
import yo.host.ui.landscape.thumbnail.LandscapeThumbnails
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel

class RandomLandscapeCategoryViewHolder(itemView: View, private val viewModel: LandscapeOrganizerViewModel) : LandscapeViewHolder(itemView) {
    private val titleView: TextView
    private val summaryView: TextView
    private val newBadge: View
    private val iconView: ImageView

    private val myContext: Context = itemView.getContext()
    /**
     * These are filled lazily on the first bind that needs them, so they stay null until then.
     */
    private var placeholderDrawable: Drawable? = null
    private var defaultTextColor: Int? = null
    private var nightTextColor: Int? = null

    init {
        titleView = itemView.findViewById(R.id.title)
        summaryView = itemView.findViewById(R.id.summary)
        newBadge = itemView.findViewById(R.id.iv_new)
        iconView = itemView.findViewById(R.id.icon)
    }


    /**
     * The category must have at least one item, because items[0] throws on an empty list.
     */
    fun bind(viewItem: CategoryViewItem) {
        val landscapeViewItem = viewItem.items[0]
        val cardView = itemView.findViewById<View>(R.id.photo_landscape_card)
        val leftPatch = itemView.findViewById<View>(R.id.left_patch)
        leftPatch.isSelected = landscapeViewItem.selected

        val rightSelector = itemView.findViewById<View>(R.id.right_selector)
        rightSelector.isSelected = landscapeViewItem.selected

        // The listener is replaced on each bind. layoutPosition is read when the click happens, so
        // it reflects the holder's current position.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                viewModel.onItemClick(
                    layoutPosition,
                    landscapeViewItem
                )
            }
        })

        titleView.text = Localization.get("Random landscape")
        summaryView.text = Localization.get("New landscape every day")
        // The color is captured before any setTextColor call, so later binds can restore the
        // layout's own color after a selected bind changes it.
        if (defaultTextColor == null) {
            defaultTextColor = titleView.currentTextColor
        }

        val textColor: Int
        // A selected card in day mode gets each RGB channel inverted, at full alpha. For example,
        // a text color of (51, 51, 51) becomes (204, 204, 204). The inverted color is computed
        // once and cached.
        if (landscapeViewItem.selected && !itemView.resources.getBoolean(R.bool.isNightMode)) {
            if (nightTextColor == null) {
                val dc = titleView.currentTextColor
                nightTextColor = Color.argb(
                    255,
                    255 - Color.red(dc),
                    255 - Color.green(dc),
                    255 - Color.blue(dc)
                )
            }
            textColor = nightTextColor ?: 0
        } else {
            textColor = defaultTextColor ?: 0
        }
        titleView.setTextColor(textColor)
        summaryView.setTextColor(textColor)

        newBadge.setVisibility(if (viewItem.showNew) View.VISIBLE else View.GONE)
        // The size starts at 64dp, which is 128 px at density 2. Above API 19 it is replaced by
        // the card's height, measured with unspecified specs.
        var size: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 64f,
            getContextResources().displayMetrics
        ).toInt()
        if (Build.VERSION.SDK_INT > 19) {
            cardView.measure(0, 0)
            size = cardView.measuredHeight
        }
        val iconLayoutParams = iconView.layoutParams
        iconLayoutParams.height = size
        iconLayoutParams.width = size
        iconView.layoutParams = iconLayoutParams
        // The left patch gets the same square as the icon so that the two line up.
        leftPatch.layoutParams = FrameLayout.LayoutParams(size, size)

        // The placeholder is built only once per holder, at the size passed on the first bind.
        // Later binds reuse it even if size has changed.
        val drawable = createThumbnail(size)
        val radius = getContextResources().getDimensionPixelSize(R.dimen.organizer_thumbnail_radius)
        // The placeholder shows first; the photo from the item's thumbnail is loaded off the
        // main thread, and a null result keeps the placeholder.
        GlobalScope.launch(CoroutineContexts.defaultContext + Dispatchers.Main) {
            iconView.setImageDrawable(drawable);
            // The Picasso request is center-cropped to a size by size square with its left corners
            // rounded by the dimen radius, and is awaited on the IO dispatcher.
            var bitmap = withContext(Dispatchers.IO) {
                val creator = PicassoUtil.instance.load(LandscapeThumbnails.getThumbnailUrl(landscapeViewItem))
                    .transform(RoundedCornersTransformation(radius, 0, CornerType.LEFT))
                    .centerCrop().resize(size, size)
                return@withContext RequestCreatorUtil.await(creator)
            }
            if (bitmap != null) iconView.setImageBitmap(bitmap)
        }

    }

    /**
     * Scales the bundled bitmap to a height of size, then cuts the middle square. For example, a
     * 400x300 bitmap with size 150 scales to 200x150, and the crop starts at x = 25.
     */
    private fun createThumbnail(size: Int): Drawable {
        if (placeholderDrawable == null) {
            var drawable = ContextCompat.getDrawable(itemView.context, R.drawable.new_york_no_ads)
            drawable as BitmapDrawable
            val bitmap = drawable.getBitmap()
            val scale = size / bitmap.height.toFloat();
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.width * scale), size, true)
            val croppedBitmap: Bitmap
            if (scaledBitmap.width > size) {
                val hOffset = (scaledBitmap.width - size) / 2
                croppedBitmap = Bitmap.createBitmap(scaledBitmap, hOffset, 0, size, size)
            } else {
                // The scaled height always equals size, so this offset is 0.
                val vOffset = (scaledBitmap.height - size) / 2
                croppedBitmap = Bitmap.createBitmap(scaledBitmap, 0, vOffset, size, size)
            }
            scaledBitmap.recycle()
            placeholderDrawable = BitmapDrawable(getContextResources(), croppedBitmap)
        }
        return placeholderDrawable ?: throw IllegalStateException("Required value was null.")
    }


    /**
     * The adapter tells this holder apart from the other category layouts by view type 5.
     */
    override fun getViewType(): Int {
        return 5
    }

    private fun getContextResources(): Resources {
        return myContext.getResources()
    }

}
