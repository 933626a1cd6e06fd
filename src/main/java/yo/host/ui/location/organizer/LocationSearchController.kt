package yo.host.ui.location.organizer

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import app.location.server.ServerTask
import app.location.server.YoServer
import app.styles.ActivityResultController.ActivityResult
import app.styles.PermissionCallback
import kit.app.live.LiveValue
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.locale.Localization
import rs.lib.mp.net.UrlEncoder
import rs.lib.mp.task.Task
import yo.activity.MainFragment
import yo.host.ui.landscape.organizer.event.OpenActivityEvent
import yo.host.ui.landscape.organizer.event.PermissionRequestEvent
import yo.host.ui.landscape.organizer.event.ToastEvent
import yo.host.ui.landscape.organizer.location.AndroidLocationSource
import yo.host.ui.landscape.organizer.model.DialogState
import yo.host.ui.landscape.organizer.model.ActivityRequest
import yo.host.ui.location.organizer.view.LocationItem
import yo.host.ui.location.organizer.view.LocationListItem
import yo.host.ui.location.organizer.view.LocationSearchView
import yo.lib.mp.model.location.GeoLocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

/**
 * The location search's presenter. Its list holds the current location, the home and the recent
 * locations of the LocationManager; typed text is searched for on the location server and the
 * suggestions replace the list until the text is cleared. A pick ends the search through onFinish
 * (the main screen selects the location); the item menu, reordering and deleting change the
 * LocationManager at once, a delete only once its undo has passed.
 */
class LocationSearchController {
    private val manager: LocationManager by lazy { CurrentLocationFactory() }
    private var source: AndroidLocationSource? = null
    private var homeMode = false
    private var hideWeather = false
    private var fullRefresh = false
    private var serverUrl: String? = null
    private var language: String? = null
    private var showRecents = true
    private var query = ""
    private var searchTask: SearchTask? = null
    private var itemCallback: ((Int, LocationListItem) -> Unit)? = null
    private var changingItem: LocationListItem? = null
    private var isChanged = false
    private var isOpen = false

    /**
     * The rows the view shows; changed in place, with the view told of each change.
     */
    private val items = mutableListOf<LocationItem?>()

    val closeResult = LiveValue<Any?>(null)
    val listItems = LiveValue<List<LocationItem?>?>(null)
    val insertPosition = LiveValue<Int?>(null)
    val scrollPosition = LiveValue<Int?>(null)
    /**
     * The view's state (LocationSearchView.STATE_*), searching included.
     */
    val progressVisibility = LiveValue<Int?>(null)
    val noResultsMessage = LiveValue<String?>(null)
    val listUpdates = LiveValue<List<LocationItem?>?>(null)
    val errorMessage = LiveValue<String?>(null)
    val navigationRequests = LiveValue<ActivityRequest?>(null)
    val locationRequest = LiveValue<DialogState?>(null)
    val menuItems = LiveValue<List<Int>?>(null)
    val progressValue = Signal<Int>()
    val moveEvents = Signal<Array<Int>>()
    val swapEvents = Signal<Array<Int>>()
    val queryEvents = Signal<String?>()
    val refreshSignal = Signal<Any?>()
    val showListSignal = Signal<Any?>()
    val showSuggestionsSignal = Signal<Any?>()
    val textInput = Signal<String>()

    // What the main screen listens to.
    @JvmField val onCloseRequest = Signal<Any?>()
    @JvmField val onVisibilityRequest = Signal<Boolean>()
    @JvmField val onFinish = Signal<LocationOrganizerResult>()
    @JvmField val onOpenActivity = Signal<OpenActivityEvent>()
    @JvmField val onRequestPermissions = Signal<PermissionRequestEvent>()
    @JvmField val onSearchOpened = Signal<Any?>()
    @JvmField val onSearchClosed = Signal<Any?>()
    @JvmField val onToast = Signal<ToastEvent>()

    fun setViewState(source: AndroidLocationSource) {
        this.source = source
    }

    /**
     * The first home search: the pick becomes the home.
     */
    fun setHomeMode(homeMode: Boolean) {
        this.homeMode = homeMode
    }

    fun isInitialHomeSearch(): Boolean = homeMode

    /**
     * The picker: only what is searched for (and the recents when asked), not the rows of the
     * current location and the home.
     */
    fun setHideWeather(hide: Boolean) {
        hideWeather = hide
    }

    /**
     * The list was shown when the search was last closed: it shows again at once.
     */
    fun setFullRefresh(full: Boolean) {
        fullRefresh = full
    }

    fun setItemCallback(callback: (Int, LocationListItem) -> Unit) {
        itemCallback = callback
    }

    fun openSearch() {
        isOpen = true
        onSearchOpened.dispatch(null)
        rebuild()
        listItems.value = items
        // The first selected row, or the top when none is. For example, a selected recent at index
        // 3 scrolls to 3, and none found (-1) scrolls to 0.
        scrollPosition.value = items.indexOfFirst { it?.isSelected == true }.coerceAtLeast(0)
        if (fullRefresh) showListSignal.dispatch(null)
        // A query kept from a restored state is handed to the view on opening.
        if (query.isNotEmpty()) queryEvents.dispatch(query)
    }

    fun refresh() {
        // While suggestions are shown the list is not rebuilt, or the locations would replace
        // them. A closed search rebuilds nothing.
        if (!isOpen || query.isNotEmpty()) return
        rebuild()
        listItems.value = items
    }

    private fun rebuild() {
        items.clear()
        val man = manager
        val selectedId = man.resolveLocationId(man.getSelectedId())
        if (!hideWeather) {
            val current = LocationItem(Localization.translate("Current location"))
            current.summary = if (man.isGeoLocationEnabled) name(man.getGeoLocationId()) else null
            items.add(current)
            // The first home search shows no home row and no recents.
            if (!homeMode) {
                val homeId = man.getHomeId()
                // Without a known name the id itself is shown.
                val home = LocationListItem(homeId, name(homeId) ?: homeId, LocationListItem.HOME)
                home.summary = Localization.translate("Home")
                home.isTracking = man.isGeoLocationEnabled
                home.isSelected = man.getSelectedId() == "#home"
                items.add(home)
            }
        }
        if (showRecents && !homeMode) {
            for (id in man.recents) {
                val recent = LocationListItem(id, name(id) ?: id, LocationListItem.RECENT)
                // The raw id is checked for "#home" and the resolved id is compared, so a recent
                // the home resolves to is not marked selected beside the home row.
                recent.isSelected = man.getSelectedId() != "#home" && id == selectedId
                items.add(recent)
            }
        }
    }

    private fun name(id: String?): String? = LocationInfoCollection.find(id)?.getName()

    fun onSearchTextChanged(text: String) {
        // Trimmed, so text of spaces only counts as empty and brings the list back.
        query = text.trim()
        // A search still running is cancelled first, so its answer cannot overwrite the newer one.
        cancelSearchTasks()
        errorMessage.value = null
        if (query.isEmpty()) {
            rebuild()
            listItems.value = items
            progressVisibility.value = LocationSearchView.STATE_LIST
            showListSignal.dispatch(null)
            return
        }
        search(query)
    }

    fun onFullSearch(text: String) {
        onSearchTextChanged(text)
    }

    /**
     * The view's retry after an error.
     */
    fun onReloadComplete() {
        if (query.isNotEmpty()) onSearchTextChanged(query)
    }

    fun cancelSearchTasks() {
        searchTask?.cancel()
        searchTask = null
    }

    private fun search(text: String) {
        progressVisibility.value = LocationSearchView.STATE_PROGRESS
        progressValue.dispatch(0)
        val task = SearchTask(text)
        searchTask = task
        task.onFinishCallback = Task.Callback {
            // Only the latest search may update the view. A cancelled task, or one replaced by a
            // newer search, is ignored.
            if (task.isCancelled || searchTask !== task) return@Callback
            searchTask = null
            progressValue.dispatch(100)
            val error = task.error
            if (error != null) {
                errorMessage.value = Localization.translate("Error") + ": " + error.message
                return@Callback
            }
            if (task.found.isEmpty()) {
                noResultsMessage.value = Localization.format("Nothing found for \"{0}\"", text)
                progressVisibility.value = LocationSearchView.STATE_EMPTY
                return@Callback
            }
            listUpdates.value = task.found.map { info ->
                LocationListItem(info.getId(), info.getName(), LocationListItem.SUGGESTION).also { it.info = info }
            }
            showSuggestionsSignal.dispatch(null)
        }
        task.start()
    }

    /**
     * Searches the location server for places by name: {"locations": [{"server": {...}}, ...]}.
     */
    private inner class SearchTask(private val text: String) : ServerTask() {
        val found = mutableListOf<GeoLocationInfo>()

        override fun getServerUrl(): String? = this@LocationSearchController.serverUrl ?: YoServer.locationServerUrl

        override fun getPath(): String {
            val lang = language ?: Localization.getLanguage()
            // For example, language "en" gives "/search?q=" plus the encoded text plus "&lang=en".
            // With no language the parameter is left off.
            return "/search?q=" + UrlEncoder.instance.encode(text) + (if (lang != null) "&lang=$lang" else "")
        }

        override fun onAnswer(json: JsonObject): Boolean {
            // No "locations" array counts as a failed answer. Entries that are not objects, or
            // that do not read, are skipped, so an answer may yield nothing found.
            val locations = JsonHelper.getJsonArray(json, "locations") ?: return false
            for (element in locations) {
                val info = GeoLocationInfo(null)
                if (element is JsonObject && info.readJson(element)) found.add(info)
            }
            return true
        }
    }

    fun onSuggestionClick(item: LocationListItem) {
        val info = item.info
        // A server suggestion is added to the collection once per id, so later lookups by its id,
        // for names or setHomeLocation, find it.
        if (info != null && LocationInfoCollection.find(info.getId()) == null) {
            LocationInfoCollection.add(info)
        }
        // Only a suggestion pick carries homeMode, so only it can make the pick the home with the
        // village landscape.
        finish(LocationOrganizerResult(item.locationId, false, isChanged, homeMode))
    }

    fun onItemClick(item: LocationItem) {
        if (item !is LocationListItem) {
            onUseCurrentLocationClick(item)
            return
        }
        when (item.kind) {
            LocationListItem.SUGGESTION -> onSuggestionClick(item)
            // The home row gives no id; isHome tells the main screen to select the home.
            LocationListItem.HOME -> finish(LocationOrganizerResult(null, true, isChanged, false))
            else -> finish(LocationOrganizerResult(item.locationId, false, isChanged, false))
        }
    }

    /**
     * The home follows the device's location from now on, and is picked.
     */
    fun onUseCurrentLocationClick(item: LocationItem) {
        // Nothing happens until permission is given, and a refusal leaves the search open.
        withLocationPermission {
            setGeoLocationEnabled(true)
            finish(LocationOrganizerResult(null, true, isChanged, false))
        }
    }

    fun onTrackHomeClick() {
        if (manager.isGeoLocationEnabled) {
            setGeoLocationEnabled(false)
            return
        }
        withLocationPermission { setGeoLocationEnabled(true) }
    }

    private fun setGeoLocationEnabled(enabled: Boolean) {
        manager.isGeoLocationEnabled = enabled
        isChanged = true
        manager.apply()
        refresh()
    }

    /**
     * Runs the action when the app may read the device's location, after asking for it when
     * needed; a refusal shows the location-denied dialog.
     */
    private fun withLocationPermission(action: () -> Unit) {
        val source = source
        // With no location source set, the action runs without a permission check.
        if (source == null || source.isPermissionGranted) {
            action()
            return
        }
        onRequestPermissions.dispatch(PermissionRequestEvent(source.permissions, object : PermissionCallback() {
            override fun onResult(grantResults: IntArray) {
                // Any one granted permission of the request is enough.
                if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                    action()
                } else {
                    locationRequest.value = DialogState(true).apply { message = Localization.translate("Location access denied") }
                }
            }
        }))
    }

    /**
     * The location-denied dialog's button: the search gives way to the app's settings (navigation
     * code 11), where location access is given.
     */
    fun onSearchClosed() {
        navigationRequests.value = ActivityRequest(11)
    }

    /**
     * Back clears the search text first, then closes.
     */
    fun onBackPressed(): Boolean {
        if (!isOpen) return false
        if (query.isNotEmpty()) {
            textInput.dispatch("")
            onSearchTextChanged("")
            return true
        }
        requestClose()
        return true
    }

    /**
     * Closes with no pick; the current selection stays.
     */
    fun requestClose() {
        finish(LocationOrganizerResult(null, false, isChanged, false))
    }

    /**
     * A touch outside the panel keeps the current location.
     */
    fun onSelectCurrent() {
        requestClose()
    }

    /**
     * Ends the search with its result and asks the screen to hide it.
     */
    private fun finish(result: LocationOrganizerResult) {
        // Only the first finish of an open search is dispatched. Later ones, such as a second
        // click before the view hides, are dropped.
        if (!isOpen) return
        // The result must go out before the hide request. The search screen calls setResult on
        // onFinish and finishes on the hide, and a result set after finish() is not delivered.
        onFinish.dispatch(result)
        onClose()
        onVisibilityRequest.dispatch(false)
    }

    /**
     * Ends the search without a result (its view goes away).
     */
    fun onClose() {
        if (!isOpen) return
        isOpen = false
        cancelSearchTasks()
        closeResult.value = null
        onSearchClosed.dispatch(null)
    }

    /**
     * Menu rows, by position: 0 change, 1 delete, 2 properties, 3 set as home.
     */
    fun onMenuButtonClick(item: LocationItem) {
        val location = item as? LocationListItem ?: return
        // The home cannot be deleted or set as home, so it offers change and properties only.
        menuItems.value = if (location.kind == LocationListItem.HOME) listOf(0, 2) else listOf(0, 1, 2, 3)
    }

    fun onMenuItemSelected(position: Int, item: LocationListItem) {
        when (position) {
            0 -> {
                val bundle = MainFragment.createLocationSearchBundle("", false)
                if (bundle == null) {
                    onToast.dispatch(ToastEvent(Localization.translate("Error"), Toast.LENGTH_SHORT))
                    return
                }
                // Remembered so onSearchResult knows which row the new location replaces.
                changingItem = item
                onOpenActivity.dispatch(OpenActivityEvent(bundle, 10))
            }
            1 -> {
                val index = items.indexOf(item)
                // A delete from the menu goes the same way as a swipe, undo included.
                if (index >= 0) onItemRemoved(index)
            }
            2 -> {
                val extras = Bundle()
                extras.putString("locationId", item.locationId)
                onOpenActivity.dispatch(OpenActivityEvent(extras, 9))
            }
            3 -> setHomeLocation(item.locationId)
        }
    }

    /**
     * The location becomes the fixed home, and the home stops following the device.
     */
    fun setHomeLocation(locationId: String) {
        val man = manager
        man.isGeoLocationEnabled = false
        man.setHomeLocation(LocationInfoCollection.get(locationId))
        isChanged = true
        man.apply()
        refresh()
    }

    /**
     * The result of the search screen opened by "Change": the new location takes the changed
     * row's role; with no row being changed it is a pick.
     */
    fun onSearchResult(requestCode: Int, data: Intent?) {
        // No id means no pick, and nothing changes.
        val locationId = data?.getStringExtra("extraLocationId") ?: return
        val item = changingItem
        changingItem = null
        when (item?.kind) {
            // With no row being changed, the location is taken as a pick.
            null -> finish(LocationOrganizerResult(locationId, false, isChanged, false))
            LocationListItem.HOME -> setHomeLocation(locationId)
            else -> {
                val man = manager
                // The changed recent gives way to the new one; where addRecent places it is up to
                // the manager.
                if (man.containsRecent(item.locationId)) man.removeRecent(item.locationId)
                man.addRecent(locationId)
                isChanged = true
                man.apply()
                refresh()
            }
        }
    }

    fun onLocationPropertiesResult(data: Intent?) {
        refresh()
    }

    fun onSystemSettingsResult(result: ActivityResult) {
        refresh()
    }

    fun onActivityResume() {
        refresh()
    }

    fun onOrientationChanged(orientation: Int) {
        refreshSignal.dispatch(null)
    }

    /**
     * A recent dragged onto its neighbour: the two trade places, in the list and in the recents.
     */
    fun onItemMoved(from: Int, to: Int) {
        val a = items.getOrNull(from) as? LocationListItem
        val b = items.getOrNull(to) as? LocationListItem
        // Only two recents trade places. The current location and home rows stay where they are.
        if (a?.kind != LocationListItem.RECENT || b?.kind != LocationListItem.RECENT) return
        manager.swapRecents(a.locationId, b.locationId)
        items[from] = b
        items[to] = a
        isChanged = true
        manager.apply()
        // Neighbours, such as 3 and 4, are reported as a move. Rows further apart, such as 3 and
        // 6, are reported as a swap of the two.
        if (Math.abs(from - to) == 1) moveEvents.dispatch(arrayOf(from, to)) else swapEvents.dispatch(arrayOf(from, to))
    }

    /**
     * A recent swiped away: gone from the list; the item callback offers the undo, and
     * removeLocation() deletes it for good.
     */
    fun onItemRemoved(position: Int) {
        val item = items.getOrNull(position) as? LocationListItem ?: return
        // Only recents can be deleted.
        if (item.kind != LocationListItem.RECENT) return
        items.removeAt(position)
        refreshSignal.dispatch(null)
        // The manager is not changed yet. The callback gets the position and row for the undo, and
        // the delete happens in removeLocation().
        itemCallback?.invoke(position, item)
    }

    /**
     * The undo of a delete: the row is back at its index.
     */
    fun insertItem(index: Int, item: LocationListItem) {
        // Clamped, since the list may have shrunk while the undo was offered. For example, index 7
        // on a list of 5 rows appends at 5.
        val at = index.coerceIn(0, items.size)
        items.add(at, item)
        insertPosition.value = at
    }

    /**
     * A delete whose undo has passed: the location leaves the recents; if it was selected, the
     * home is.
     */
    fun removeLocation(locationId: String) {
        val man = manager
        // A location already gone, for example one deleted twice, changes nothing.
        if (!man.containsRecent(locationId)) return
        // Checked before the removal, while the id can still be matched. A raw "#home" selection
        // never counts.
        val selected = man.getSelectedId() != "#home" && man.resolveLocationId(man.getSelectedId()) == locationId
        man.removeRecent(locationId)
        if (selected) man.selectLocation("#home", true)
        isChanged = true
        man.apply()
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString("query", query)
        outState.putString("extraServerUrl", serverUrl)
        outState.putString("extraLanguage", language)
        // The keys are the ones onRestoreInstanceState reads, so a saved state and the main
        // screen's search bundle are read the same way.
        outState.putBoolean("extra_show_recents", showRecents)
    }

    /**
     * Takes a saved state, or the search bundle of the main screen (query, server, language,
     * recents shown): the query is searched for when the search opens.
     */
    fun onRestoreInstanceState(state: Bundle) {
        // Trimmed like typed text; a missing query means none.
        query = state.getString("query")?.trim() ?: ""
        serverUrl = state.getString("extraServerUrl")
        language = state.getString("extraLanguage")
        // Recents are shown when the key is absent.
        showRecents = state.getBoolean("extra_show_recents", true)
    }

    fun dispose() {
        // A running search is cancelled before its listeners are removed.
        cancelSearchTasks()
        for (value in listOf(closeResult, listItems, insertPosition, scrollPosition, progressVisibility, noResultsMessage,
                listUpdates, errorMessage, navigationRequests, locationRequest, menuItems)) {
            value.dispose()
        }
        for (signal in listOf(progressValue, moveEvents, swapEvents, queryEvents, refreshSignal, showListSignal,
                showSuggestionsSignal, textInput, onCloseRequest, onVisibilityRequest, onFinish, onOpenActivity,
                onRequestPermissions, onSearchOpened, onSearchClosed, onToast)) {
            signal.removeAll()
        }
    }
}
