/*
 * Stacks a title text view over a summary text view in a vertical, clickable layout.
 * setTopBottomPadding changes only the top and bottom padding and keeps the current left and
 * right.
 */
package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A settings row: a title and a summary under it.
 */
class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private val summaryView = TextView(context)

    init {
        orientation = VERTICAL
        isClickable = true
        addView(titleView)
        addView(summaryView)
    }

    fun setTopBottomPadding(padding: Int) = setPadding(paddingLeft, padding, paddingRight, padding)

    fun setTitle(title: String) {
        titleView.text = title
    }

    /**
     * A null summary leaves the summary line empty.
     */
    fun setSummary(summary: CharSequence?) {
        summaryView.text = summary
    }
}
