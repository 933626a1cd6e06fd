/*
 * Draws the location search panel and reports what the user does without acting on it. Taps,
 * typing and the search key are published by setting LiveValues (the null-typed ones carry
 * nothing) or by dispatching a signal; the presenter drives the panel back through setState,
 * setItems, showError and the notify helpers. The adapter holds the caller's list by reference, so
 * the caller changes that list in place and then calls insertAt, moveItem or swapItems to match.
 * setText mutes the text watcher and setQuery does not, which is how the presenter chooses whether
 * new text is searched for.
 */
package yo.host.ui.location.organizer.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kit.app.live.LiveValue
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization
import yo.app.R

/**
 * The location search panel: a search field with back and clear buttons, a progress bar, a message
 * line (nothing found, or an error to tap for a retry) and the list of locations or suggestions.
 * It only shows and reports; what happens is the presenter's.
 */
class LocationSearchView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val searchText: EditText
    private val progress: ProgressBar
    private val message: TextView
    private val suggestionsSection: View
    private val list: RecyclerView
    private val adapter = Adapter()
    /**
     * Mirrors whether the list section shows; read through searchVisibility().
     */
    private val visibility = LiveValue(false)
    /**
     * True only while setText runs, so the watcher ignores the change.
     */
    private var settingText = false
    /**
     * Whether the message line holds an error rather than the nothing-found text; it gates the
     * retry tap and keeps setNoResultsMessage from overwriting the error.
     */
    private var errorShown = false
    /**
     * Kept so that setState can put the nothing-found text back on the message line.
     */
    private var noResultsMessage = ""
    private var isVoiceEnabled = false
    private var isPersonalizedAdsEnabled = false

    val backRequests = LiveValue<Any?>(null)
    val searchTextChanges = LiveValue<String?>(null)
    val cancelRequests = LiveValue<Any?>(null)
    val fullSearchRequests = LiveValue<String?>(null)
    val closeRequests = LiveValue<Any?>(null)
    val reloadRequests = LiveValue<Any?>(null)
    val trackHomeClicks = Signal<Any?>()
    val searchViewItemCallback = ItemCallback()

    /**
     * expand() is what makes the search field visible in this code.
     */
    val isExpanded: Boolean
        get() = searchText.visibility == View.VISIBLE

    /**
     * Row taps, split by the kind of row in onItemClick; menu taps carry the menu button as an
     * anchor.
     */
    class ItemCallback {
        val suggestionClicks = LiveValue<LocationItem?>(null)
        val menuClicks = LiveValue<ItemSelection?>(null)
        val itemClicks = LiveValue<LocationItem?>(null)
        val useCurrentClicks = LiveValue<LocationItem?>(null)
    }

    init {
        orientation = VERTICAL
        // Attaching to this layout adds the inflated children to it, which the findViewById calls
        // below rely on.
        LayoutInflater.from(context).inflate(R.layout.location_search_view, this, true)
        searchText = findViewById(R.id.search_text)
        progress = findViewById(R.id.progress)
        message = findViewById(R.id.message)
        suggestionsSection = findViewById(R.id.suggestions_section)
        list = findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        searchText.hint = Localization.translate("Search")
        val back = findViewById<Button>(R.id.back_button)
        back.text = Localization.translate("Back")
        back.setOnClickListener { backRequests.value = null }
        val clear = findViewById<Button>(R.id.clear_button)
        clear.text = Localization.translate("Clear")
        // With empty text a clear means close; otherwise it cancels the search and empties the
        // field, and that emptying also reaches searchTextChanges as "".
        clear.setOnClickListener {
            if (searchText.text.isEmpty()) {
                closeRequests.value = null
            } else {
                cancelRequests.value = null
                searchText.setText("")
            }
        }
        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs on every change, programmatic ones included, hence the settingText check.
                if (!settingText) searchTextChanges.value = s.toString()
            }
        })
        // Only the keyboard's search action is taken; false lets other actions get their default
        // handling.
        searchText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            fullSearchRequests.value = v.text.toString()
            true
        }
        // A tap retries only while an error shows; the nothing-found text ignores taps.
        message.setOnClickListener { if (errorShown) reloadRequests.value = null }
        setVisible(false)
    }

    fun expand() {
        searchText.visibility = View.VISIBLE
        searchText.requestFocus()
    }

    fun setSearchEnabled(enabled: Boolean) {
        searchText.isEnabled = enabled
    }

    /**
     * Whether the list section shows.
     */
    fun searchVisibility(): LiveValue<Boolean> = visibility

    fun setVisible(visible: Boolean) {
        suggestionsSection.visibility = if (visible) View.VISIBLE else View.GONE
        visibility.value = visible
    }

    fun showList() {
        setVisible(true)
    }

    /**
     * The search text, searched for as if typed.
     */
    fun setQuery(query: String?) {
        // Not muted, so the text goes out through searchTextChanges as if typed; the cursor goes
        // after it, e.g. after "Paris" at 5.
        searchText.setText(query ?: "")
        searchText.setSelection(searchText.text.length)
    }

    /**
     * The search text, not searched for.
     */
    fun setText(text: String) {
        // The text watcher runs inside setText, so the flag has to be set before the call and
        // reset after it.
        settingText = true
        searchText.setText(text)
        settingText = false
    }

    /**
     * 0: the list; 1: searching; 2: nothing found; 5: the search field alone.
     */
    fun setState(state: Int) {
        // STATE_PROGRESS shows the bar and keeps the list below it; STATE_EMPTY shows only the
        // message; STATE_SEARCH_ONLY hides all three. Each call also drops an error, restoring the
        // nothing-found text.
        progress.visibility = if (state == STATE_PROGRESS) View.VISIBLE else View.GONE
        message.visibility = if (state == STATE_EMPTY) View.VISIBLE else View.GONE
        message.text = noResultsMessage
        errorShown = false
        list.visibility = if (state == STATE_LIST || state == STATE_PROGRESS) View.VISIBLE else View.GONE
    }

    fun setNoResultsMessage(text: String) {
        noResultsMessage = text
        // While an error shows, the new text is only stored for the next setState.
        if (message.visibility == View.VISIBLE && !errorShown) message.text = text
    }

    /**
     * An error to tap for a retry; null hides it.
     */
    fun showError(text: String?) {
        errorShown = text != null
        message.text = text ?: ""
        // Null hides the message line even if it held the nothing-found text.
        message.visibility = if (text == null) View.GONE else View.VISIBLE
        // An error hides the bar but leaves the list as it was.
        if (text != null) progress.visibility = View.GONE
    }

    fun setProgress(value: Int) {
        progress.progress = value
    }

    /**
     * The rows to show; the list is the caller's, who tells of its changes through the calls below.
     */
    fun setItems(items: List<LocationItem?>) {
        // The list is kept, not copied, so later changes to it need only a notify call; this one
        // rebinds every row.
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    fun insertAt(position: Int) {
        // Called after the caller has inserted the row; the scroll brings the restored row into
        // view.
        adapter.notifyItemInserted(position)
        list.scrollToPosition(position)
    }

    fun moveItem(from: Int, to: Int) {
        adapter.notifyItemMoved(from, to)
    }

    fun swapItems(first: Int, second: Int) {
        // Two rows trade contents: each is rebound in place, with no move animation and no change
        // to the rows between.
        adapter.notifyItemChanged(first)
        adapter.notifyItemChanged(second)
    }

    fun refreshList() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Shows the list from the given row.
     */
    fun setViewMode(position: Int) {
        list.scrollToPosition(position)
    }

    fun setVoiceEnabled(enabled: Boolean) {
        isVoiceEnabled = enabled
    }

    fun setPersonalizedAdsEnabled(enabled: Boolean) {
        isPersonalizedAdsEnabled = enabled
    }

    fun attachItemTouchHelper(helper: ItemTouchHelper) {
        // LocationListController, for one, decides which rows can move by the Holder's bound item.
        helper.attachToRecyclerView(list)
    }

    fun release() {
        // Detaching the adapter lets the list drop its holders and their click listeners.
        list.adapter = null
        // Every output LiveValue, the visibility mirror among them, is disposed; the row callbacks
        // and the signal follow.
        for (value in listOf(backRequests, searchTextChanges, cancelRequests, fullSearchRequests, closeRequests, reloadRequests, visibility)) {
            value.dispose()
        }
        with(searchViewItemCallback) {
            suggestionClicks.dispose()
            menuClicks.dispose()
            itemClicks.dispose()
            useCurrentClicks.dispose()
        }
        trackHomeClicks.removeAll()
    }

    /**
     * item is the row bound last; click listeners and the touch helper read it, and it is null
     * until the first bind.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val summary: TextView = view.findViewById(R.id.summary)
        val track: CheckBox = view.findViewById(R.id.track_home)
        val menu: Button = view.findViewById(R.id.menu_button)
        var item: LocationItem? = null
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        var items: List<LocationItem?> = emptyList()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.location_search_item, parent, false))
            holder.menu.text = Localization.translate("Menu")
            holder.track.text = Localization.translate("Track my location")
            // Listeners are set once per holder and read holder.item at tap time, so they follow
            // rebinding.
            holder.itemView.setOnClickListener { onItemClick(holder.item) }
            holder.menu.setOnClickListener { holder.item?.let { searchViewItemCallback.menuClicks.value = ItemSelection(holder.menu, it) } }
            // The checkbox toggles itself on a tap; the next bind sets it again from isTracking.
            holder.track.setOnClickListener { trackHomeClicks.dispatch(holder.item) }
            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.item = item
            // A null entry shows as a blank row with no menu or checkbox.
            holder.title.text = item?.title ?: ""
            holder.summary.text = item?.summary ?: ""
            // A null summary hides the line, e.g. the current-location row while the home does not
            // follow the device; an empty string still shows it.
            holder.summary.visibility = if (item?.summary == null) View.GONE else View.VISIBLE
            holder.itemView.isSelected = item?.isSelected == true
            val kind = (item as? LocationListItem)?.kind
            // The menu shows on home and recent rows only, and the tracking checkbox on the home
            // row only.
            holder.menu.visibility = if (kind == LocationListItem.HOME || kind == LocationListItem.RECENT) View.VISIBLE else View.GONE
            holder.track.visibility = if (kind == LocationListItem.HOME) View.VISIBLE else View.GONE
            holder.track.isChecked = (item as? LocationListItem)?.isTracking == true
        }
    }

    private fun onItemClick(item: LocationItem?) {
        if (item == null) return
        val callback = searchViewItemCallback
        when {
            // A plain LocationItem is the current-location row.
            item !is LocationListItem -> callback.useCurrentClicks.value = item
            item.kind == LocationListItem.SUGGESTION -> callback.suggestionClicks.value = item
            else -> callback.itemClicks.value = item
        }
    }

    companion object {
        const val STATE_LIST = 0
        const val STATE_PROGRESS = 1
        const val STATE_EMPTY = 2
        const val STATE_SEARCH_ONLY = 5
    }
}
