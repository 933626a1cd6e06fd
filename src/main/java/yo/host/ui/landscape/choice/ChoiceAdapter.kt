/*
 * Adapts a list of CheckableItem objects into single-choice rows, each with a title, an optional
 * HTML summary and a radio button. setSelectedIndex changes the checked flags on the shared list
 * and asks the list to redraw, and getView shows those flags.
 */
package yo.host.ui.landscape.choice

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView

import base.lib.item.CheckableItem

import yo.app.R

class ChoiceAdapter(context: Context, textViewResourceId: Int, myItems: List<CheckableItem>) : ArrayAdapter<CheckableItem>(context, textViewResourceId, myItems) {
    /**
     * This is the same list handed to ArrayAdapter, so flag changes made here are seen through
     * getItem.
     */
    private val items:List<CheckableItem>

    init {
        this.items = myItems
    }

    public fun setSelectedIndex(index: Int) {
        val size: Int = this.items.size
        // Example: index 2 in four items checks only item 2. An index outside 0 to size-1, such as
        // -1, unchecks all of them.
        for (i in 0..size - 1) {
            this.items.get(i).checked = i == index
        }

        this.notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused; a new one is inflated with attachToRoot false, because the
        // list attaches rows itself.
        val view: View = convertView ?: (this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.checked_property_view_layout, parent, false)
        val paddingHorizontalStart = this.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin)
        val paddingHorizontalEnd = this.getContext().getResources().getDimensionPixelSize(R.dimen.triple_content_margin)
        val paddingVertical = this.getContext().getResources().getDimensionPixelSize(R.dimen.half_content_margin)
        view.setPadding(paddingHorizontalStart, paddingVertical, paddingHorizontalEnd, paddingVertical)
        val item = this.getItem(position)
        if (item == null) {
            throw IllegalStateException("Required value was null.")
        } else {
            val text: TextView = view.findViewById(R.id.title)
            text.setText(item.title)
            // A null summary becomes an empty string for Html.fromHtml, and the summary view is
            // hidden when the summary is null or empty.
            val summary: String = item.summary ?: ""
            val summaryView: TextView = view.findViewById(R.id.summary)
            summaryView.setText(Html.fromHtml(summary))
            if (TextUtils.isEmpty(item.summary)) {
                summaryView.setVisibility(View.GONE)
            } else {
                summaryView.setVisibility(View.VISIBLE)
            }

            val radioButton: RadioButton = view.findViewById(R.id.radio)
            radioButton.setChecked(item.checked)
            // The radio button is neither clickable nor focusable, so taps reach the row and the
            // state shown comes only from item.checked.
            radioButton.setClickable(false)
            radioButton.setFocusable(false)
            // The item is stored on the row view as its tag.
            view.setTag(item)
            return view
        }
    }
}
