/*
 * Hosts a location search and organizer screen: it inflates a layout chosen from the fragment
 * arguments, routes the search view's user events into the presenter, and mirrors the presenter's
 * outputs back onto the search view. View events call presenter methods, and the presenter's
 * observables and signals push items, progress, messages and positions back to the view. The
 * presenter is configured in onCreate, its observers are attached in doCreateView after
 * setupSearchView, and it is closed and disposed in onDestroyView. Deletions wait behind an
 * undoable snackbar, a root touch listener turns taps below the search view into a presenter call,
 * and list visibility is saved through LocationPrefs on close and reloaded on create.
 */
package yo.host.ui.location.organizer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import base.android.view.animation.ViewAnimator
import app.ui.BaseFragment
import com.google.android.material.snackbar.Snackbar
import core.android.AppConfig
import lib.core.AppLog
import core.android.platform.utils.DisplayUtils
import core.android.platform.utils.FileUtils
import core.android.platform.utils.VoiceUtils
import rs.lib.mp.event.Listeners as EventListeners
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.startup.prefs.LocationPrefs
import yo.host.ui.landscape.organizer.location.AndroidLocationSource
import yo.host.ui.landscape.organizer.model.DialogState
import yo.host.ui.landscape.organizer.model.ActivityRequest
import yo.host.ui.location.organizer.view.ItemSelection
import yo.host.ui.location.organizer.view.LocationItem
import yo.host.ui.location.organizer.view.LocationListController
import yo.host.ui.location.organizer.view.LocationListItem
import yo.host.ui.location.organizer.view.LocationSearchView
import yo.lib.mp.model.location.LocationManager

/**
 * Reads its flags and layout from the arguments that Factory sets; with no arguments every flag
 * reads false and the default layout is used.
 */
class LocationOrganizerFragment : BaseFragment() {
    init {
        logTag = "LocationSearchFragment"
    }

    /**
     * Last orientation seen, compared in onConfigurationChanged; the touch listener also
     * overwrites it on each handled ACTION_DOWN.
     */
    private var orientation = 0
    private var currentOrientation = 0
    /**
     * Created on first use, which is the geolocation check in doCreateView.
     */
    private val location: LocationManager by lazy { CurrentLocationFactory() }
    /**
     * Kept in step by the searchVisibility observer and showDeleteSnackbar, and saved when the
     * presenter reports a close.
     */
    private var isSearchVisible = false
    private lateinit var rootView: View
    /**
     * Shared by onTouch and isTouchDisabled: onTouch fills it in screen coordinates before
     * isTouchDisabled reads its bottom edge.
     */
    private val visibleRect = Rect()
    /**
     * Popup used for per-item menus; it is disposed in onDestroyView.
     */
    private val itemsCache = LocationPopupMenu()
    /**
     * At most one delete snackbar is held; a new one dismisses the old one first.
     */
    private var snackbar: Snackbar? = null
    val presenter = LocationSearchController()
    private var itemTouchHelper: ItemTouchHelper? = null
    private var itemsView: LocationListController? = null

    /**
     * Back handling is delegated entirely, returning whatever the presenter reports.
     */
    override fun doBackPressed(): Boolean {
        return presenter.onBackPressed()
    }

    /**
     * Every access to searchView looks it up in rootView, so this must run after rootView is
     * inflated; most observers skip null values.
     */
    private fun observePresenter() {
        presenter.closeResult.observe {
            // Saving here lets the next doCreateView restore the same list visibility.
            LocationPrefs.saveSearchVisible(isSearchVisible)
        }
        presenter.listItems.observe { items: List<LocationItem?>? ->
            if (items != null) {
                searchView.setItems(items)
            }
        }
        presenter.insertPosition.observe { position: Int? ->
            if (position != null) {
                searchView.insertAt(position)
            }
        }
        presenter.scrollPosition.observe { scrollPosition: Int? ->
            if (scrollPosition != null) {
                setViewState(scrollPosition!!)
            }
        }
        presenter.progressValue.add { value: Int? ->
            if (value != null) {
                searchView.setProgress(value!!)
            }
        }
        presenter.moveEvents.add { positions: Array<Int>? ->
            if (positions != null) {
                // Only the first two elements are used; an array shorter than two would throw on
                // indexing.
                searchView.moveItem(positions[0],
                    positions[1])
            }
        }
        presenter.swapEvents.add { positions: Array<Int>? ->
            if (positions != null) {
                searchView.swapItems(positions[0],
                    positions[1])
            }
        }
        presenter.progressVisibility.observe { visibility: Int? ->
            if (visibility != null) {
                searchView.setState(visibility!!)
            }
        }
        presenter.noResultsMessage.observe { message: String? ->
            if (message != null) {
                searchView.setNoResultsMessage(message)
            }
        }
        presenter.listUpdates.observe { list: List<LocationItem?>? ->
            searchView.setState(0)
            list?.let { searchView.setItems(it.toList()) }
        }
        presenter.errorMessage.observe { message: String? -> searchView.showError(message) }
        presenter.queryEvents.add { query: String? -> searchView.setQuery(query) }
        presenter.refreshSignal.add { searchView.refreshList() }
        presenter.showListSignal.add { searchView.showList() }
        presenter.showSuggestionsSignal.add { searchView.setVisible(true) }
        presenter.navigationRequests.observe { event: ActivityRequest? ->
            if (event != null) {
                // Forwarded to handleLocationEvent, which only acts on one request code.
                handleLocationEvent(
                    event!!
                )
            }
        }
        presenter.locationRequest.observe { selection: DialogState? -> showLocationDenied(selection) }
        presenter.textInput.add { text: String? ->
            if (text != null) {
                searchView.setText(text)
            }
        }
        presenter.setItemCallback { idx: Int, item: LocationListItem ->
            showDeleteSnackbar(idx, item)
        }
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val customLayout = layoutId
        // A positive custom_layout wins; for example createPickerInstance passes
        // location_picker_fragment, while createInstance leaves it 0, so the default layout is
        // used.
        rootView = inflater.inflate(if ((customLayout > 0)) customLayout else R.layout.location_search_fragment, container, false)
        val large = resources.getBoolean(R.bool.large_screen)
        val conf = resources.configuration
        currentOrientation = conf.orientation
        orientation = currentOrientation
        val landscape = currentOrientation == Configuration.ORIENTATION_LANDSCAPE
        // On large screens or in landscape the search view is fixed at 420 dp, converted to pixels
        // for the current display.
        if (large || landscape) {
            val params = searchView.layoutParams
            params.width = DisplayUtils.dpToPx(context, 420)
            searchView.layoutParams = params
        }
        rootView.setOnTouchListener(touchListener)
        setupSearchView()
        observePresenter()
        // The saved visibility drives both the presenter's full refresh mode and whether the list
        // is shown at once.
        val visible = LocationPrefs.loadSearchVisible()
        isSearchVisible = visible
        presenter.setFullRefresh(visible)
        // State is restored before openSearch, so opening works from the restored state.
        if (savedInstanceState != null) {
            presenter.onRestoreInstanceState(savedInstanceState)
        }
        presenter.openSearch()
        searchView.setSearchEnabled(true)
        if (isSearchVisible) {
            searchView.showList()
        }
        // Only in initial home search mode with geolocation off is the view put into state 5.
        if (isInitialHomeSearch && !location.isGeoLocationEnabled) {
            searchView.setState(5)
        }
        return rootView
    }

    /**
     * The presenter is closed before it is disposed, and the touch listener is cleared before the
     * view is released.
     */
    override fun onDestroyView() {
        AppLog.info(logTag, "onDestroyView")
        presenter.onClose()
        presenter.dispose()
        itemsCache.dispose()
        rootView.setOnTouchListener(null)
        searchView.release()
        super.onDestroyView()
    }

    /**
     * Makes the root visible and animates the suggestions section in over 300 ms.
     */
    override fun onViewCreated(view: View, saveInstanceState: Bundle?) {
        super.onViewCreated(view, saveInstanceState)
        AppLog.info(logTag, "onViewCreated")
        val host = host
        rootView.visibility = View.VISIBLE
        val anim = ViewAnimator(suggestionsSection)
        anim.onFinish.observe { }
        anim.setDuration(300L)
        anim.start()
    }

    /**
     * Flag set by createInstance; false when there are no arguments.
     */
    private val isInitialHomeSearch: Boolean
        get() {
            val args = arguments
            return if (args != null) {
                args.getBoolean("initial_home_search")
            } else false
        }

    /**
     * Flag set by createInstance and passed to the view as the personalized ads setting.
     */
    private val isGdprEnabled: Boolean
        get() {
            val args = arguments
            return if (args != null) {
                args.getBoolean("gdpr_enabled")
            } else false
        }

    private fun showLocationDenied(selection: DialogState?) {
        // A null selection means no dialog; otherwise a dialog with a single positive button calls
        // onSearchClosed.
        if (selection == null) return
        val activity = activity
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setMessage(Localization.translate("YoWindow was denied location access.") +
                " " + Localization.translate("Enable location access in YoWindow system settings."))
        builder.setPositiveButton(Localization.format("Open {0}", Localization.appName())) { dialog: DialogInterface?, which: Int -> presenter.onSearchClosed() }
        builder.create().show()
    }

    override fun onResume() {
        super.onResume()
        // Lets the presenter react each time the screen comes back to the foreground.
        presenter.onActivityResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The presenter writes its state into outState, which doCreateView hands back through
        // onRestoreInstanceState.
        presenter.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // checkNotNull throws IllegalStateException if no activity is attached; the presenter is
        // set up here, before doCreateView calls openSearch.
        presenter.setViewState(AndroidLocationSource(checkNotNull(activity)))
        AppLog.info(logTag, "onCreate: isInitialHomeSearch=" + isInitialHomeSearch)
        presenter.setHomeMode(isInitialHomeSearch)
        presenter.setHideWeather(isPickerMode)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val large = resources.getBoolean(R.bool.large_screen)
        val newOrientation = resources.configuration.orientation
        // Acts only on non-large screens and only when the orientation really changed; for
        // portrait the width is left as it is and only the presenter is told.
        if (!large && orientation != newOrientation) {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                val params = searchView.layoutParams
                params.width = DisplayUtils.dpToPx(context, 420)
                searchView.layoutParams = params
            }
            presenter.onOrientationChanged(newOrientation)
        }
        // Always recorded, so the next change is compared with this one.
        orientation = newOrientation
    }

    private fun handleLocationEvent(event: ActivityRequest) {
        val activity = activity
        // Only request code 11 opens the app settings; any other code is ignored.
        when (event.requestCode) {
            11 -> {
                FileUtils.openAppSettings(activity)
            }
        }
    }

    /**
     * The presenter's scroll position value is passed through as the view mode.
     */
    private fun setViewState(visibility: Int) {
        searchView.setViewMode(visibility)
    }

    private fun showDeleteSnackbar(idx: Int, item: LocationListItem) {
        val v = snackbar != null
        // Dismissing the previous snackbar fires its callback with a non-action event, so its
        // pending deletion goes through before the new one starts.
        snackbar?.dismiss()
        snackbar = null
        AppLog.info(logTag, "showSnackbar: " + item.locationId + ", previous visible " + v)
        searchView.setProgress(idx)
        // The cast throws if the value is null; the visibility is read before setVisible(true), so
        // isSearchVisible ends up with the earlier value even if the observer saw true in between.
        val visible = searchView.searchVisibility().value as Boolean
        searchView.setVisible(true)
        isSearchVisible = visible
        val callback: Snackbar.Callback = object : Snackbar.Callback() {
            // onDismissed may be reached more than once, and this flag lets the removal run at
            // most once per snackbar.
            private var handled = false
            // Only an Undo tap (DISMISS_EVENT_ACTION) skips removal; timeout, swipe, manual
            // dismissal and replacement all remove the location.
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                val isUndo = event == DISMISS_EVENT_ACTION
                AppLog.info(logTag, "showSnackbar: dismiss for " + item.locationId + ", cancelled " + isUndo + ", event=" + event)
                // The field is cleared only if it still points to this snackbar, so a newer
                // snackbar stored afterwards is not lost.
                if (this@LocationOrganizerFragment.snackbar === snackbar) this@LocationOrganizerFragment.snackbar = null
                if (isUndo) return
                if (handled) return
                handled = true
                presenter.removeLocation(item.locationId)
            }
        }
        val snackbar = Snackbar.make(searchView, Localization.translate("Delete"), Snackbar.LENGTH_SHORT)
        // Undo puts the item back at the index it was shown at.
        snackbar.setAction(Localization.translate("Undo")) { v1: View? ->
            AppLog.info(logTag, "showSnackbar: undo for " + item.locationId)
            presenter.insertItem(idx, item)
        }
        snackbar.addCallback(callback)
        snackbar.show()
        this@LocationOrganizerFragment.snackbar = snackbar
    }

    /**
     * Expands the search view if needed and routes each view event to one presenter method.
     */
    private fun setupSearchView() {
        if (!searchView.isExpanded) {
            searchView.expand()
        }
        // Keeps isSearchVisible in step with the view, ignoring null values.
        searchView.searchVisibility().observe { v: Boolean? -> if (v != null) isSearchVisible = v }
        searchView.trackHomeClicks.add(
            EventListeners.create { presenter.onTrackHomeClick() })
        searchView.backRequests.observe { presenter.onBackPressed() }
        searchView.searchTextChanges.observe { text: String? -> if (text != null) presenter.onSearchTextChanged(text) }
        searchView.cancelRequests.observe { presenter.cancelSearchTasks() }
        searchView.fullSearchRequests.observe { query: String? -> if (query != null) presenter.onFullSearch(query) }
        searchView.closeRequests.observe { presenter.requestClose() }
        val voiceAvailable = VoiceUtils.isVoiceAvailable(activity)
        searchView.searchViewItemCallback.suggestionClicks.observe { item: LocationItem? ->
            presenter.onSuggestionClick(item as LocationListItem)
        }
        // The one-time menuItems observer is registered before onMenuButtonClick, so the items the
        // presenter emits in reply are caught; the popup then takes one selection for that item.
        searchView.searchViewItemCallback.menuClicks.observe { value: ItemSelection? ->
            val selection = checkNotNull(value)
            presenter.menuItems.observeOnce { items: List<Int>? ->
                checkNotNull(items)
                val fragmentActivity = checkNotNull(activity)
                itemsCache.show(fragmentActivity, selection.anchor, items)
                itemsCache.selections.addOnce(
                    EventListeners.create { selectedPos: Int? ->
                        checkNotNull(selectedPos)
                        presenter.onMenuItemSelected(selectedPos, selection.item as LocationListItem)
                    } )
            }
            presenter.onMenuButtonClick(selection.item)
        }
        searchView.searchViewItemCallback.itemClicks.observe { item: LocationItem? ->
            if (item != null) presenter.onItemClick(item)
        }
        searchView.searchViewItemCallback.useCurrentClicks.observe { item: LocationItem? ->
            if (item != null) presenter.onUseCurrentLocationClick(item)
        }
        searchView.reloadRequests.observe { presenter.onReloadComplete() }
        searchView.setVoiceEnabled(voiceAvailable)
        searchView.setPersonalizedAdsEnabled(isGdprEnabled)
        // The list controller serves as the ItemTouchHelper callback; its moves go to onItemMoved
        // and its removals to onItemRemoved.
        itemsView = LocationListController()
        itemTouchHelper = ItemTouchHelper(itemsView!!)
        itemsView!!.setMoveListener { from: Int, to: Int ->
            presenter.onItemMoved(from, to)
        }
        itemsView!!.setRemoveListener { to: Int ->
            presenter.onItemRemoved(to)
        }
        searchView.attachItemTouchHelper(itemTouchHelper!!)
    }

    override fun onStop() {
        // Dismissing here fires the callback with a non-action event, so a pending deletion goes
        // through when the fragment stops.
        snackbar?.dismiss()
        snackbar = null
        super.onStop()
    }

    /**
     * Looked up on each access; reading it before rootView is set throws
     * UninitializedPropertyAccessException.
     */
    private val searchView: LocationSearchView
        get() = rootView.findViewById(R.id.search_view_root)

    private val suggestionsSection: View
        get() = rootView.findViewById(R.id.suggestions_section)

    /**
     * Acts only on ACTION_DOWN while the search view is visible on screen; it consumes the event
     * and calls onSelectCurrent when the touch counts as disabled, the layout is tablet in
     * landscape, or touch is blocked, and otherwise returns false so the event passes on.
     */
    private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            val visible = searchView.getGlobalVisibleRect(visibleRect)
            val handled = visible && motionEvent.action == MotionEvent.ACTION_DOWN
            if (handled) {
                val resources = resources
                val configuration = resources.configuration
                orientation = configuration.orientation
                val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
                if (isTouchDisabled(motionEvent) || (AppConfig.isTabletLayout && landscape) || AppConfig.isTouchBlocked) {
                    presenter.onSelectCurrent()
                    return true
                }
            }
            return false
        }

        // Example: at 3 px per dp the strip is 144 px, so on a 1080 px wide screen a touch at rawX
        // 100 or rawX 1000 is an edge touch, while rawX 500 below the search view's bottom counts.
        private fun isTouchDisabled(event: MotionEvent): Boolean {
            // Below Android 10 every touch under the search view counts
            val disableBecauseOfPie = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && event.rawY > visibleRect.bottom
            if (disableBecauseOfPie) return true

            // Otherwise touches under the search view count unless they fall into
            // the 48 dp wide strips at the left and right screen edges
            val UI_STRIP_WIDTH_DP = 48
            val EDGE_TOUCH_WIDTH = DisplayUtils.dpToPx(activity, UI_STRIP_WIDTH_DP)
            val point = FileUtils.getScreenSize(activity)
            val screenEdgeTouch = event.rawX < EDGE_TOUCH_WIDTH || event.rawX > point.x - EDGE_TOUCH_WIDTH
            return !screenEdgeTouch && event.rawY > visibleRect.bottom
        }
    }

    /**
     * Flag set only by createPickerInstance; passed to the presenter as setHideWeather.
     */
    private val isPickerMode: Boolean
        get() {
            val args = arguments
            return if (args != null) {
                args.getBoolean("is_picker_mode")
            } else false
        }

    /**
     * Resource id from the arguments, or 0 when none is given.
     */
    private val layoutId: Int
        get() {
            val args = arguments
            return if (args != null) {
                args.getInt("custom_layout", 0)
            } else 0
        }

    /**
     * createInstance sets the home search and GDPR flags, while createPickerInstance sets picker
     * mode and its own layout and leaves the other flags false.
     */
    companion object Factory {
        fun createInstance(showHome: Boolean, isGdprEnabled: Boolean): LocationOrganizerFragment {
            val args = Bundle()
            args.putBoolean("initial_home_search", showHome)
            args.putBoolean("gdpr_enabled", isGdprEnabled)
            val fragment = LocationOrganizerFragment()
            fragment.arguments = args
            return fragment
        }

        fun createPickerInstance(): LocationOrganizerFragment {
            val args = Bundle()
            args.putBoolean("is_picker_mode", true)
            args.putInt("custom_layout", R.layout.location_picker_fragment)
            val fragment = LocationOrganizerFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
