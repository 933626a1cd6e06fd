/*
 * Keeps the app's location state: which id stands for home, which location is selected, and an
 * ordered list of recent ids in which favorites sit above plain recents. Home is resolved on each
 * call from the geo-located id while geo-location is enabled, then the fixed home id, then the
 * IP-detected id, then a built-in id. Mutators do not notify anyone directly; they set flags on
 * one pending LocationDelta, and flushPendingDelta posts that delta through the thread controller
 * so changeDispatcher emits it as a single change event. State is restored by readState and
 * readRecentLocationsJson, saved by saveState and writeRecentLocationsJson, and weather requests
 * are built from resolved ids with a provider picked by a fallback chain. After setActive(true),
 * most members check that they run on the thread the platform controller expects.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.ErrorReporter as CrashReporter
import rs.lib.mp.DebugFlags
import lib.core.AppLog as MpLogger
import rs.lib.mp.Runnable as MpRunnable
import rs.lib.mp.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObjectEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.geo.GeoUtil
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Timer
import yo.lib.mp.model.location.info.LocationInfo
import yo.lib.mp.model.location.info.LocationInfoSource
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherRecord

/**
 * All state lives in plain fields with no locking, so every call is expected on one thread;
 * assertThread enforces that only after setActive(true).
 */
class LocationManager {
    /**
     * This is common home for a user, independent of geo-location features. Can be null
     */
    private var fixedHomeId: String? = null
    /**
     * Set by detectIpLocation while detection runs; the listener clears it only after a successful
     * result, and leaves it set when the task is cancelled or fails.
     */
    private var ipLocationTask: LocationInfoDownloadTask? = null
    /**
     * Supplies the third home fallback in resolveLocationId, and detectIpLocation refuses to start
     * while it is set.
     */
    private var ipLocationInfo: IpLocationInfo? = null
    /**
     * Created and started by startUpdateTimer and exposed through getUpdateTimer.
     */
    private var updateTimer: Timer? = null
    /**
     * Gates assertThread: while false, thread checks return at once, so construction and setup
     * before setActive(true) may run on any thread.
     */
    private var isActive = false
    /**
     * Holds the geo-located id, which resolves "#home" while geo-location is enabled and is the
     * reference point for distance in the weather search; readState loads it and saveState writes
     * it.
     */
    val geoLocationStore = LocationInfo()
    /**
     * Map entry for one recent id; it carries only the favorite flag, while the order lives in
     * recentIds.
     */
    private class RecentLocation(private var favorite: Boolean = false) {
        public fun isFavorite(): Boolean = favorite
        public fun setFavorite(value: Boolean) {
            favorite = value
        }
    }

    /**
     * Collects change flags between flushes: getOrCreateDelta creates it lazily and
     * flushPendingDelta hands it off and resets it to null, so several mutations in a row reach
     * listeners as one event.
     */
    private var pendingDelta: LocationDelta? = null
    /**
     * Listeners receive an ObjectEvent of the change type whose payload is the LocationDelta,
     * dispatched from the runnable that flushPendingDelta posts.
     */
    @JvmField
    public var changeDispatcher: Signal<Event> = Signal()
    /**
     * Ordered recent ids with favorites at the front; readRecentLocationsJson replaces this list
     * object, so a reference taken earlier from recents no longer reflects the manager after a
     * read.
     */
    private var recentIds: MutableList<String> = mutableListOf()
    /**
     * Uses the same ids as recentIds; mutators update both together so each listed id has an
     * entry, which isFavorite, removeOldRecents and the sort comparator depend on.
     */
    private val recentLocations: MutableMap<String, RecentLocation> = mutableMapOf()

    /**
     * Whether geo-location is enabled.
     */
    public var isGeoLocationEnabled: Boolean = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            // An unchanged value returns early, so no delta flag is raised and subscription is
            // left alone.
            if (field == value) {
                return
            }
            field = value
            // Turning geo-location on or off can change what "#home" resolves to, so the home flag
            // is raised before the subscription is adjusted.
            getOrCreateDelta().home = true
            // Attaches or detaches geoLocationListener to match the new value.
            updateGeoLocationListening()
        }

    /**
     * Source of geo updates and of the visited-id list; findBestWeather and
     * searchVisitedGeoLocations throw while it is null.
     */
    public var geoLocations: LocationInfoSource? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field === value) return
            // The replaced source is disposed before the new one is stored, so it must not be used
            // again after reassignment.
            field?.dispose()
            field = value
            // Subscribes and prepares only when enabled listening has already been applied;
            // otherwise updateGeoLocationListening does it once geo-location is turned on.
            if (geoEnabledApplied && value != null) {
                value.getListeners().add(geoLocationListener)
                value.prepare()
            }
        }

    /**
     * The same unit as the value GeoUtil.distance returns. The debug log divides by 1000, so 15000
     * is logged as 15.0.
     */
    private var geoRadius: Long = 15000L
    /**
     * Handles every event from the geo source and always ends by flushing, so listeners hear about
     * geo changes without waiting for another caller.
     */
    private val geoLocationListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            assertThread()
            // With no fixed home, the geo-located id becomes home: its info goes through
            // setHomeInfo, which passes the info's id to setFixedHomeId, and both home flags are
            // raised.
            if (fixedHomeId == null) {
                val id = geoLocationStore.getLocationId()
                    ?: throw IllegalStateException("Required value was null.")
                val info = LocationInfoCollection.get(id)
                setHomeInfo(info)
                getOrCreateDelta().home = true
                getOrCreateDelta().setHomeInfoChanged(true)
            }
            // While geo-location is on, home follows the geo id, so any geo change marks home
            // changed even when a fixed home exists.
            if (isGeoLocationEnabled) {
                getOrCreateDelta().home = true
            }
            flushPendingDelta()
        }
    }

    /**
     * Brings the subscription in line with isGeoLocationEnabled; geoEnabledApplied remembers the
     * state last applied, so repeated calls with the same flag do nothing.
     */
    private fun updateGeoLocationListening() {
        assertThread()
        val enabled = isGeoLocationEnabled
        if (geoEnabledApplied == enabled) return
        geoEnabledApplied = enabled

        val source = geoLocations
        // Disabling unsubscribes and finishes the source but keeps it in geoLocations for a later
        // enable.
        if (!enabled && source != null) {
            source.getListeners().remove(geoLocationListener)
            source.finish()
            return
        }

        // Enabling subscribes and prepares; with no source set only the applied flag changes, and
        // the geoLocations setter subscribes the source when one is assigned.
        if (source != null) {
            source.getListeners().add(geoLocationListener)
            source.prepare()
        }
    }

    /**
     * Handles the finish of the IP detection task started by detectIpLocation.
     */
    private val ipLocationListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            assertThread()
            val loadTask = event as TaskEvent
            val task = loadTask.getTask() as LocationInfoDownloadTask
            // A cancelled or failed task returns before this listener is removed and before
            // ipLocationTask is cleared.
            if (task.isCancelled()) {
                return
            }

            if (task.getError() != null) {
                MpLogger.warning("ipLocationDetect task error...\n" + task.getError())
                return
            }
            // Unsubscribes first so this handler runs once per successful task.
            task.onFinishSignal.remove(this)
            ipLocationTask = null
            val info = task.getLocationInfo() ?: throw IllegalStateException("Required value was null.")
            // Only the server id is kept for home resolution; the returned info itself is updated
            // and committed below.
            ipLocationInfo = IpLocationInfo().apply {
                setLocationId(info.getServerInfo().getId())
            }
            MpLogger.info("ip location detected...\n" + info)
            // The detected location gets a fixed landscape id and is marked persistent before
            // being committed.
            info.setLandscapeId("com.yowindow.village")
            info.setPersistent(true)
            info.commit()
            // Raises all flags and flushes, since home may now resolve to the detected id when no
            // geo or fixed home is set.
            markChanged()
            flushPendingDelta()
        }
    }

    /**
     * Stored as given, possibly the alias "#home", and not resolved, so a selected home keeps
     * following home changes.
     */
    private var selectedId: String = "#home"
        private set


    init {
        // Runs before setActive can be called, so isActive is false here and the check returns at
        // once.
        assertThread()
    }

    /**
     * Trims from the end while more than 70 ids are listed and stops at the first favorite found
     * at the tail, so favorites are never trimmed and the list can stay above 70. Example: 72 ids
     * of which the first 71 are favorites lose only the last plain id and stop at 71.
     */
    private fun removeOldRecents() {
        assertThread()
        while (recents.size > 70) {
            val id = recents[recents.size - 1]
            // The cast throws if a listed id has no map entry.
            val recent = recentLocations[id] as RecentLocation
            if (recent.isFavorite()) {
                break
            }
            recents.removeAt(recents.size - 1)
            recentLocations.remove(id)
            if (DebugFlags.isDebug) {
                // Debug only: finding the id again would mean the list held it twice.
                check(!recents.contains(id)) { "Duplicate location id ${id}" }
            }
            MpLogger.debug("LocationManager", "removeOldRecents: removing " + id)
        }
    }

    /**
     * Stores the id without resolving it and without raising a flag; callers raise the flag
     * themselves.
     */
    private fun setSelectedId(id: String) {
        assertThread()
        selectedId = id
    }

    public fun getSelectedId(): String {
        assertThread()
        return selectedId
    }

    /**
     * Delegates to the platform thread controller only while active; before setActive(true) every
     * member may run on any thread.
     */
    private fun assertThread() {
        if (!isActive) return

        Platform.getThreadController().checkThread()
    }

    /**
     * Last enable state applied by updateGeoLocationListening; it starts false, so the first
     * enable subscribes the source.
     */
    private var geoEnabledApplied: Boolean = false
    /**
     * Resolving "#home" ends at a built-in id when nothing else is known, so this getter does not
     * reach its throw.
     */
    public val homeGeoLocationId: String
        get() {
            assertThread()
            return resolveLocationId("#home") ?: throw IllegalStateException("Required value was null.")
        }

    /**
     * "#home" maps to a concrete id in priority order: the geo id, only while geo-location is
     * enabled and the store has one; the fixed home id; the IP-detected id; then a built-in id.
     * Every other id goes through LocationIds.normalizeId. Example: with geo off, no fixed home
     * and an IP id known, "#home" gives the IP id.
     */
    public fun resolveLocationId(locationId: String?): String? {
        assertThread()
        if (locationId == null) return null
        if ("#home" == locationId) {
            if (isGeoLocationEnabled) {
                val geoLocationId = geoLocationStore.getLocationId()
                if (geoLocationId != null) return geoLocationId
            }
            if (fixedHomeId != null) return fixedHomeId
            val ipLocationId = ipLocationInfo?.getLocationId()
            if (ipLocationId != null) return ipLocationId
            // Used when no home source is known, so "#home" always resolves to some id.
            return "gn:2640729"
        }
        return LocationIds.normalizeId(locationId)
    }

    /**
     * Resolves first, so "#home" returns the info of whichever location is home now; an unknown id
     * gives null from find.
     */
    public fun getLocationInfo(locationId: String?): GeoLocationInfo? = LocationInfoCollection.find(resolveLocationId(locationId))

    /**
     * Selects the home alias without touching recents, then fixes home to the given id;
     * selectLocation returns early when "#home" is already selected, but the fixed id is still
     * set.
     */
    public fun setHomeLocation(info: GeoLocationInfo) {
        assertThread()
        val id = info.getId()
        selectLocation("#home", true)
        setFixedHomeId(id)
    }

    public fun selectLocation(id: String) {
        assertThread()
        selectLocation(id, false)
    }

    /**
     * Select location, add to recent if is not added.
     * This method marks collection with changed flag.
     */
    public fun selectLocation(id: String, skipRecent: Boolean) {
        assertThread()
        MpLogger.debug("LocationManager", "selectLocation: id=" + id + ", sr=" + skipRecent)
        // Compares the raw id, so selecting "#home" again is a no-op even when home now resolves
        // elsewhere, and no flag is raised.
        if (getSelectedId() == id) return

        val resolvedId = resolveLocationId(id)

        // Recents hold only resolved ids starting with "gn:"; with skipRecent the validation and
        // the list update are both skipped.
        if (resolvedId != null && !skipRecent) {
            check((resolvedId.startsWith("gn:"))) { "gn missing, id=${resolvedId}" }
            // Passing "#home" without skipRecent throws in debug builds; in other builds it is
            // logged and processing continues.
            if ("#home" == id) {
                val error = IllegalStateException("Home location not allowed in recents")
                if (DebugFlags.isDebug) {
                    throw error
                }
                CrashReporter.logException(error)
            }
            // An id with no loaded info is reported and rejected: the selection stays as it was
            // and no flag is raised.
            val geoLocationInfo = LocationInfoCollection.find(resolvedId)
            if (geoLocationInfo == null) {
                CrashReporter.putValue("id", id)
                val error = IllegalStateException("info missing")
                if (DebugFlags.strictChecks) {
                    throw error
                }
                CrashReporter.logException(error)
                return
            }
            // Inserts just below the favorites and trims the list back to the cap.
            addRecentAndTrim(id)
        }
        setSelectedId(id)
        // The recents flag is raised even with skipRecent, because the selection itself changed.
        getOrCreateDelta().setRecentsChanged(true)
    }

    /**
     * Home is never stored as a recent: the alias throws in debug builds and is logged and dropped
     * otherwise; other ids are inserted by addRecent and trimmed by removeOldRecents.
     */
    public fun addRecentAndTrim(id: String) {
        assertThread()
        if ("#home" == id) {
            val error = IllegalStateException("Home location not allowed in recents")
            if (DebugFlags.isDebug) {
                throw error
            } else {
                CrashReporter.logException(error)
                return
            }
        }
        addRecent(id)
        removeOldRecents()
    }

    /**
     * Debug builds require the id in both the list and the map; other builds remove whatever is
     * present.
     */
    public fun removeRecent(locationId: String) {
        assertThread()
        MpLogger.debug("LocationManager", "removeRecent: " + locationId)
        if (DebugFlags.isDebug) {
            check((recents.contains(locationId))) { "Recent NOT found $locationId" }
            check((recentLocations.containsKey(locationId))) {
                "Recent NOT found in Map $locationId"
            }
        }
        // List removal drops only the first match, so any further copies are cleared by removeAll
        // below.
        recents.remove(locationId)
        if (DebugFlags.isDebug) {
            if (recents.contains(locationId)) {
                MpLogger.warning("Location was NOT removed $locationId")
            }
        }
        if (recents.contains(locationId)) {
            recents.removeAll { it == locationId }
        }
        recentLocations.remove(locationId)
        // Raises the removal flag rather than the reorder flag used by moves and swaps.
        getOrCreateDelta().setRecentRemoved(true)
    }

    /**
     * All flags set between two flushes land on the same object; after a flush the next call
     * creates a fresh one.
     */
    public fun getOrCreateDelta(): LocationDelta {
        assertThread()
        var delta = pendingDelta
        if (delta == null) {
            delta = LocationDelta()
            pendingDelta = delta
        }
        return delta
    }

    /**
     * Wraps the delta in an ObjectEvent of the change type and hands it to changeDispatcher; only
     * the runnable posted by flushPendingDelta calls it.
     */
    private fun postDelta(delta: LocationDelta) {
        assertThread()
        val event = ObjectEvent(Event.changeType(), delta)

        changeDispatcher.dispatch(event)
    }

    public fun hasFixedHomeId(): Boolean {
        return getFixedHomeId() != null
    }

    public fun getFixedHomeId(): String? {
        assertThread()
        return fixedHomeId
    }

    /**
     * Null is accepted but reported to the crash reporter; readState calls it with null to clear
     * home before reading. When one fixed home replaces another, the old id is put back into
     * recents and all flags are raised; e.g. changing home from A to B places A at the top of the
     * plain recents.
     */
    public fun setFixedHomeId(id: String?) {
        assertThread()
        if (getFixedHomeId() == id) return

        if (id == null) {
            CrashReporter.logException(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
        }
        val lastFixedHomeId = fixedHomeId
        fixedHomeId = id
        // Setting the first home, or clearing it, moves nothing into recents.
        if (id != null && lastFixedHomeId != null) {
            addRecent(lastFixedHomeId)
            getOrCreateDelta().setAll(true)
        }
        // Every real change raises the home flag.
        getOrCreateDelta().home = true
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the map and the delta.
     */
    public val recents: MutableList<String>
        get() {
            assertThread()
            return recentIds
        }

    /**
     * Reads favorites from each entry's own flag rather than forcing them.
     */
    public fun readRecentLocations(state: JsonObject?) {
        readRecentLocationsJson(state, false)
    }

    /**
     * Replaces the id list and the favorites map. Ids repeated in the list are skipped as
     * duplicates. At most the first 70 entries are read. Entries without loaded info are skipped
     * with a logged error.
     */
    public fun readRecentLocationsJson(state: JsonObject?, isFavoritesOnly: Boolean) {
        assertThread()
        if (state == null) return
        // The cast throws if "location" is missing or is not an array.
        val location = JsonHelper.getElementByPath(state, "location") as JsonArray
        val locationsJson = location
        // Reads at most as many entries as the trim cap allows; e.g. 100 stored entries read the
        // first 70.
        val count = minOf(locationsJson.size, 70)

        var favoritesIndex = -1
        var recentsIndex = -1
        var needsSort = false

        // A new list object replaces the old one and the map is cleared before any entry is
        // checked, so a failing entry leaves a partly filled state.
        recentIds = mutableListOf()
        recentLocations.clear()
        MpLogger.debug("LocationManager", "readRecentLocationsJson: " + count)
        for (i in 0 until count) {
            val ob = locationsJson[i]
            if (ob !is JsonObject) {
                CrashReporter.putValue("ob", ob.toString())
                CrashReporter.logException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            // An entry without an id string throws and aborts the rest of the read.
            val id = JsonHelper.getString(locationsJson[i] as JsonObject, "id") ?: throw NullPointerException("id is null")
            var isFavorite = JsonHelper.getBooleanOr(locationsJson[i] as JsonObject, "isFavorite", false)
            // Favorites-only mode marks every entry as a favorite.
            if (isFavoritesOnly) {
                isFavorite = true
            }
            // Ids are normalized before lookup, and the normalized form is what gets stored.
            val resolvedId = LocationIds.normalizeStoredId(id)
            if (LocationInfoCollection.find(resolvedId) == null) {
                MpLogger.warning("LocationManager.readRecentLocationsJson() info missing, location restore skipped")
                CrashReporter.putValue("id", resolvedId)
                CrashReporter.logException(IllegalStateException("info missing, location restore skipped"))
                continue
            }
            check((resolvedId.startsWith("gn:"))) { "gn missing, id=${resolvedId}" }
            // A duplicate after normalization is reported and skipped, so the first occurrence
            // keeps its place and flag.
            if (recentLocations.get(resolvedId) != null) {
                CrashReporter.putValue("id", resolvedId)
                CrashReporter.logException(IllegalStateException("Location is already added"))
                continue
            }
            // favoritesIndex tracks the latest favorite and recentsIndex the first plain entry.
            if (isFavorite) {
                favoritesIndex = i
            } else if (isFavorite == false && recentsIndex == -1) {
                recentsIndex = i
            }
            // Once both kinds are seen a sort is requested. Example: favorite, plain, favorite
            // gives favoritesIndex 0 then recentsIndex 1, so needsSort becomes true, and the third
            // entry moves favoritesIndex to 2, which is above 1 and is reported.
            if (favoritesIndex != -1 && recentsIndex != -1) {
                if (DebugFlags.strictChecks) {
                    check(favoritesIndex < recentsIndex) { "Recent locations must be located below favorites" }
                }
                if (favoritesIndex > recentsIndex) {
                    CrashReporter.putValue("f_r", favoritesIndex.toString() + ", " + recentsIndex)
                    CrashReporter.logException(RuntimeException("Recent locations must be located below favorites"))
                }
                needsSort = true
            }
            recents.add(resolvedId)
            recentLocations[resolvedId] = RecentLocation(isFavorite)
        }
        // The key is "not favorite", and false sorts before true, so favorites come first;
        // sortWith is stable, so order within each group is kept.
        if (needsSort) {
            val list = recents
            if (list.size > 1) {
                // favorites first
                val comparator = compareBy<String> {
                    !(recentLocations[it] ?: throw IllegalStateException("Required value was null.")).isFavorite()
                }
                list.sortWith(comparator)
            }
        }
        // All flags are raised but nothing is flushed; the caller publishes, for example through
        // apply.
        val delta = getOrCreateDelta()
        delta.setAll(true)
        pendingDelta = delta
    }

    /**
     * Bulk load for an empty manager only; the check throws if any recent exists, so one call
     * fills the list with ids appended in the given order, all with the same favorite flag.
     */
    public fun addRecents(recents: List<String>, isFavorite: Boolean) {
        assertThread()
        MpLogger.debug("LocationManager", "addRecents: " + recents.size)
        check((this.recents.isEmpty()) && recentLocations.isEmpty()) { "Recents NOT empty" }
        for (i in recents.indices) {
            val id = recents[i]
            // A repeated id throws in debug builds and is skipped without a report otherwise.
            if (this.recents.contains(id)) {
                if (DebugFlags.isDebug) {
                    throw IllegalStateException("Duplicate location $id")
                }
            } else {
                val recent = recentLocations[id]
                if (recent != null) {
                    CrashReporter.putValue("id", id)
                    CrashReporter.logException(IllegalStateException("Location is already added"))
                } else {
                    this.recents.add(id)
                    recentLocations[id] = RecentLocation(isFavorite)
                    // Each accepted id raises all flags.
                    markChanged()
                }
            }
        }
    }

    /**
     * Order matters: the fixed home is cleared first, then the geo flag, geo store and IP info
     * load, then the saved home is set, so the selected id is checked against the final set of
     * home sources.
     */
    public fun readState(state: JsonObject?) {
        assertThread()
        if (state == null) return

        // Clearing goes through setFixedHomeId, which reports the null and raises the home flag.
        setFixedHomeId(null)
        // Assigning through the setter also attaches or detaches the geo source.
        isGeoLocationEnabled = JsonHelper.getBooleanOr(state, "geoLocationEnabled", false)
        val geoLocation = JsonHelper.getElementByPath(state, "geoLocation")?.jsonObject
        val lastGeoLocation = JsonHelper.getElementByPath(state, "lastGeoLocation")?.jsonObject

        // The store is loaded and its changes dispatched immediately, before home and selection
        // are read.
        if (geoLocation != null || lastGeoLocation != null) {
            geoLocationStore.loadFrom(geoLocation, lastGeoLocation)
            geoLocationStore.dispatchChanges()
        }

        // Reuses the existing IP info object when there is one, otherwise creates and stores a new
        // one.
        val ipLocationJson = JsonHelper.getElementByPath(state, "ipLocation")?.jsonObject
        if (ipLocationJson != null) {
            (getIpLocationInfo() ?: IpLocationInfo().also { ipLocationInfo = it }).readJson(ipLocationJson)
        }
        val homeLocationId = JsonHelper.getString(state, "homeLocationId")
        if (homeLocationId != null) {
            // A saved home with no loaded info is ignored with a warning, leaving home unfixed.
            if (LocationInfoCollection.find(homeLocationId) != null) {
                try {
                    setFixedHomeId(homeLocationId)
                } catch (e: DuplicateRecentLocationException) {
                    MpLogger.error(e)
                    CrashReporter.logException(e)
                }
            } else {
                MpLogger.warning("home not found in LocationInfoCollection, homeId=" + homeLocationId)
            }
        }
        var selectedId = JsonHelper.getString(state, "selectedId")
        if (selectedId != null) {
            // Resolved only for the lookup; the raw id, possibly "#home", is what gets stored.
            val resolvedSelectedId = resolveLocationId(selectedId)
            if (LocationInfoCollection.find(resolvedSelectedId) == null) {
                MpLogger.warning("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedSelectedId)
                // An unknown selection falls back to the fixed home, or to "#home" when there is
                // none.
                selectedId = getFixedHomeId() ?: "#home"
            }
            setSelectedId(selectedId)
        }
        // Marks everything changed without flushing; apply or flushPendingDelta publishes it.
        val delta = getOrCreateDelta()
        delta.setAll(true)
        pendingDelta = delta
    }

    /**
     * Add location id to recents list.
     * Use addRecentAndTrim() to also trim the list.
     */
    public fun addRecent(id: String) {
        assertThread()
        MpLogger.debug("LocationManager", "addRecent: " + id)

        // Only ids starting with "gn:" are accepted; anything else throws in every build.
        check(id.startsWith("gn:")) { "gn missing, id=$id" }
        if (id == "") {
            val errorMessage = "locationId can't be null or empty"
            if (DebugFlags.isDebug) {
                throw IllegalStateException(errorMessage)
            } else {
                CrashReporter.logException(IllegalStateException(errorMessage))
            }
        }

        // An id already present as a favorite stays where it is; a plain one is taken out so it
        // can move to the top of the plain recents.
        val alreadyContained = recentLocations.containsKey(id)

        if (alreadyContained) {
            val recent = recentLocations.get(id) ?: throw IllegalStateException("Required value was null.")
            if (recent.isFavorite()) {
                return
            } else {
                recents.remove(id)
            }
        }

        val list = recents

        // Scans backward for the last favorite; after previous(), nextIndex() is that element's
        // index. Example: [F1, F2, R1] gives 1, so the id is inserted at 2, the top of the plain
        // recents.
        val lastFavoriteIndex = run {
            val iter = list.listIterator(list.size)
            var foundIndex = -1
            while (iter.hasPrevious()) {
                val currentId = iter.previous()
                if (recentLocations.get(currentId)?.isFavorite() == true) {
                    foundIndex = iter.nextIndex()
                    break
                }
            }

            foundIndex
        }
        // With no favorites the id goes to index 0.
        val previousIndex = if (lastFavoriteIndex >= 0) {
            lastFavoriteIndex + 1
        } else {
            0
        }
        if (DebugFlags.isDebug) {
            if (recents.contains(id)) {
                throw IllegalStateException("Duplicate location id=$id")
            }
        }
        if (!recents.contains(id)) {
            recents.add(previousIndex, id)
        }

        // A re-added plain recent keeps its existing map entry.
        if (!alreadyContained) {
            recentLocations[id] = RecentLocation()
        }
        if (DebugFlags.isDebug) {
            check(recents.contains(id) && recentLocations.containsKey(id)) { "Inconsistent recent location collection state" }
        }
    }

    /**
     * Raises every flag so listeners reload everything at the next flush.
     */
    public fun markChanged() {
        assertThread()
        getOrCreateDelta().setAll(true)
    }

    /**
     * Returns the first recent.
     * If no recents, returns null.
     */
    public fun getFirstRecent(): String? {
        assertThread()
        return if (recents.isEmpty()) null else recents[0]
    }

    /**
     * Looks for a usable weather record among visited geo-locations, starting from the last id in
     * the visited list and stepping toward index 0. With no visited ids it loads the record of the
     * resolved home instead.
     */
    public fun findBestWeather(force: Boolean, requestId: String, callback: WeatherRecord.Callback) {
        assertThread()
        // Throws while no geo source is set.
        val source = geoLocations ?: throw IllegalStateException("Required value was null.")
        val list = source.getVisitedIds()
        if (list.size == 0) {
            // no visited locations, get home location weather
            val request = createRequest(homeGeoLocationId, requestId)
            if (DEBUG) {
                MpLogger.info("No geo-locations found, looking for resolved home weather, request...\n" + request)
            }
            WeatherManager.getCache().loadRecord(request, homeWeatherCallback(callback))
            return
        }
        if (DEBUG) {
            MpLogger.info("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...")
        }
        // The walk begins at the last index of the visited list.
        searchVisitedGeoLocations(force, requestId, list.size - 1, visitedWeatherCallback(callback))
    }

    /**
     * Logs in DEBUG mode and passes the record through unchanged.
     */
    private fun homeWeatherCallback(
        callback: WeatherRecord.Callback
    ): WeatherRecord.Callback {
        return object : WeatherRecord.Callback {
            public override fun onResult(record: WeatherRecord?) {
                if (DEBUG) {
                    MpLogger.info("Resolved home weather, record...\n" + record)
                }
                callback.onResult(record)
            }
        }
    }

    /**
     * Same pass-through as homeWeatherCallback, with its own log line.
     */
    private fun visitedWeatherCallback(
        callback: WeatherRecord.Callback
    ): WeatherRecord.Callback {
        return object : WeatherRecord.Callback {
            public override fun onResult(record: WeatherRecord?) {
                if (DEBUG) {
                    MpLogger.info("Found best weather, record...\n" + record)
                }
                callback.onResult(record)
            }
        }
    }

    /**
     * Searches the visited geo-locations for the best weather record,
     * starting from the given index and going backwards while inside the geo radius.
     */
    private fun searchVisitedGeoLocations(
        force: Boolean,
        requestId: String,
        index: Int,
        callback: WeatherRecord.Callback
    ) {
        // Each step loads one record asynchronously and decides in its callback whether to answer
        // or recurse to index - 1.
        assertThread()
        val source = geoLocations ?: throw IllegalStateException("Required value was null.")
        // The visited list is read again on every step, so each step sees the source's list at
        // that moment.
        val list = source.getVisitedIds()
        // Index -1 means the walk went past index 0, and the answer is null.
        if (index == -1) {
            callback.onResult(null)

            return
        }
        val id = list[index]
        // The info is looked up before the asynchronous load; its position is read in the
        // callback.
        val geoLocationInfo = LocationInfoCollection.get(id)
        val request = createRequest(id, requestId)
        WeatherManager.getCache().loadRecord(request, object : WeatherRecord.Callback {
            public override fun onResult(record: WeatherRecord?) {
                val point = geoLocationInfo.getEarthPosition()
                // Distance is measured to the geo store's current location, which must be known,
                // not to the fixed home.
                val homeId = geoLocationStore.getLocationId()
                    ?: throw IllegalStateException("Required value was null.")
                val homeInfo = LocationInfoCollection.get(homeId)
                val point2 = homeInfo.getEarthPosition()
                val distance = GeoUtil.distance(point.getLatitude(), point.getLongitude(), point2.getLatitude(), point2.getLongitude())
                // Strict less-than: with the default radius a location exactly 15000 away counts
                // as outside.
                val isInsideRadius = distance < geoRadius.toDouble()
                val isUpdated = if (record != null) record.isUpdated() else false
                if (DEBUG) {
                    MpLogger.info(
                        "old geo-location, name=" + geoLocationInfo.getName() + ", id=" + geoLocationInfo.getId() + ", distance=" + distance / 1000.0 + ", insideRadius=" + isInsideRadius + ", expired=" + (if (record != null) record.isExpired() else "null") + ", updated=" + (if (record != null) isUpdated else "null") + ", home name=" + homeInfo.getName()
                    )
                }
                // A location outside the radius answers null for this step; when this is a
                // recursive step, the step above then falls back to its own record.
                if (!isInsideRadius) {
                    callback.onResult(null)
                    return
                }
                // An updated record is returned at once without looking further back.
                if (isUpdated) {
                    callback.onResult(record)
                    return
                }
                // Otherwise the next older id is tried, and its answer record2 is weighed against
                // this step's record in this order: record2 if updated; this record if not expired
                // and downloaded; record2 if not expired and downloaded; this record if downloaded
                // at all; else null. Example: this record expired but downloaded and record2 null
                // gives this record.
                searchVisitedGeoLocations(force, requestId, index - 1, object : WeatherRecord.Callback {
                    public override fun onResult(record2: WeatherRecord?) {
                        if (record2 != null) {
                            if (record2.isUpdated()) {
                                callback.onResult(record2)
                                return
                            }
                        }
                        if (record != null) {
                            if (record.isExpired() == false) {
                                if (record.getDownloadTime() != null) {
                                    callback.onResult(record)
                                    return
                                } else {
                                    CrashReporter.logException(IllegalStateException("record.getDownloadTime() is null"))
                                }
                            }
                        }
                        if (record2 != null) {
                            if (record2.isExpired() == false) {
                                if (record2.getDownloadTime() != null) {
                                    callback.onResult(record2)
                                    return
                                } else {
                                    CrashReporter.logException(IllegalStateException("record.getDownloadTime() is null"))
                                }
                            }
                        }
                        if (record?.getDownloadTime() != null) {
                            callback.onResult(record)
                        } else {
                            callback.onResult(null)
                        }
                    }
                })
            }
        })
    }

    /**
     * The provider is left to createRequestFor, which takes it from getWeatherValue.
     */
    public fun createRequest(locationId: String?, requestId: String?): WeatherRequest {
        assertThread()
        return createRequestFor(locationId, requestId, null)
    }

    /**
     * Validates the inputs, resolves the id and builds the request. Only "current", "forecast" and
     * "nowcasting" are accepted as request ids. A given providerId is used for both the request
     * provider and the loaded provider id; without one, those come from getWeatherValue and
     * getLocationRequestValue, which get the unresolved id so the "#home" rules apply.
     */
    public fun createRequestFor(
        locationId: String?,
        requestId: String?,
        providerId: String?
    ): WeatherRequest {
        assertThread()
        requireNotNull(locationId) { "locationId is null" }
        // Rejects an id that is empty after LocationIds.stripId.
        require(LocationIds.stripId(locationId) != "") { "locationId is an empty string" }
        requireNotNull(requestId) { "requestId is null" }
        require(
            "current" == requestId || "forecast" == requestId ||
                    "nowcasting" == requestId
        ) { "Unexpected requestId=$requestId" }
        val resolvedId = resolveLocationId(locationId)
            ?: throw IllegalStateException("Required value was null.")
        val request = WeatherRequest(
            resolvedId,
            requestId, providerId ?: getWeatherValue(locationId, requestId)
        )
        request.setLoadedProviderId(
            providerId ?: getLocationRequestValue(
                locationId,
                requestId
            )
        )
        // Only current-weather requests get a params map and a station id, taken from the
        // location's station info, which may be null.
        if ("current" == requestId) {
            request.params = HashMap()
            val name =
                getLocationName(resolvedId) ?: throw IllegalStateException("Required value was null.")
            val stationInfo = LocationInfoCollection.get(name).getStationInfo()
            request.setStationId(stationInfo?.getId())
        }
        return request
    }

    /**
     * Returns the found info's getResolvedId() value, not a display name; an unknown id is
     * reported and gives null.
     */
    public fun getLocationName(locationId: String?): String? {
        assertThread()
        if (locationId == null) {
            return null
        }
        val resolvedId = resolveLocationId(locationId)

        val info = LocationInfoCollection.find(resolvedId)

        if (info == null) {
            CrashReporter.putValue("locationId", locationId)
            CrashReporter.logException(IllegalStateException("location not found for id"))
            return null
        }
        return info.getResolvedId()
    }


    /**
     * Returns request provider value from loaded info
     */
    public fun getLocationRequestValue(locationId: String?, requestId: String): String? {
        assertThread()
        val info = LocationInfoCollection.find(getLocationName(locationId))
        if (info != null) {
            // For current weather at "#home" with a station, the location's own current provider
            // is returned as is, skipping the default fallback and the forecast swap.
            if ("#home" == locationId && "current" == requestId) {
                if (info.getStationInfo() != null) return info.getProviderId("current")
            }
            var result = info.getProviderId(requestId)
            // A missing provider falls back to the default only when provider settings require a
            // default for this request id.
            if (result == null) {
                if (WeatherManager.providerSettings.requiresDefaultProvider(requestId)) {
                    result = WeatherManager.getDefaultProviderId(requestId)
                }
            }
            // A forecast provider of "nws" is replaced by "yrno" for locations outside the USA.
            if ("forecast" == requestId) {
                if ("nws" == result) {
                    if (!info.isUsa()) {
                        result = "yrno"
                    }
                }
            }
            return result
        }
        // An unknown location gives null, which lets getWeatherValue move on to its next fallback.
        return null
    }

    /**
     * Returns the provider value from the location server info, or the default one
     */
    public fun getLocationMetaValue(locationId: String?, requestId: String): String {
        // Takes the server's provider for the request, else the default one; throws if the
        // location is unknown.
        assertThread()
        val name: String =
            getLocationName(locationId) ?: throw IllegalStateException("Required value was null.")
        return LocationInfoCollection.get(name).getServerInfo().getProviderId(requestId) ?: WeatherManager.getDefaultProviderId(
            requestId
        )
    }

    /**
     * Returns the weather provider value for the location, falling back to the preferred,
     * the server info and the default values.
     */
    public fun getWeatherValue(locationId: String?, requestId: String): String? {
        // Fallback chain: the location's own value, the preferred provider, the server value, the
        // USA forecast provider for US forecasts, then the default. Example: a forecast for a US
        // location with nothing set earlier gets the USA forecast provider.
        assertThread()
        val resolvedId = resolveLocationId(locationId)
            ?: throw IllegalStateException("Required value was null.")
        val info: GeoLocationInfo = LocationInfoCollection.get(resolvedId)
        var provider = getLocationRequestValue(locationId, requestId)
        if (provider == null) {
            provider = WeatherManager.getPreferredProviderId(requestId)
        }
        if (provider == null) {
            provider = info.getServerInfo().getProviderId(requestId)
        }
        if (provider == null && "forecast" == requestId && info.isUsa()) {
            provider = WeatherManager.providerSettings.getUsaForecastProviderId()
        }
        if (provider == null) {
            provider = WeatherManager.getDefaultProviderId(requestId)
        }
        // The non-USA "nws" swap is applied again here because the preferred, server or default
        // provider may also be "nws".
        return if ("forecast" == requestId && "nws" == provider && !info.isUsa()) "yrno" else provider
    }

    /**
     * Starts downloading the auto-detected location; it throws while IP info is already known, and
     * ipLocationListener stores the result.
     */
    public fun detectIpLocation(): LocationInfoDownloadTask {
        assertThread()
        if (getIpLocationInfo() != null) {
            throw IllegalStateException("ipLocationInfo is already known")
        }
        val options = LocationInfoRequest("auto")
        options.name = "IpLocationDetectTask"
        val task = LocationInfoDownloadTask(options)
        task.setName("IpLocationDetectTask")
        // Subscribing before start means a finish that happens during start is also seen.
        task.onFinishSignal.add(ipLocationListener)
        task.start()
        setIpLocationTask(task)
        return task
    }

    public fun getIpLocationTask(): LocationInfoDownloadTask? {
        assertThread()
        return ipLocationTask
    }

    /**
     * False when no task is held; otherwise the task's own running state.
     */
    public fun isIpLocationDetecting(): Boolean {
        assertThread()
        val task = getIpLocationTask()
        return if (task != null) {
            task.isRunning()
        } else {
            false
        }
    }

    public fun isFavorite(id: String?): Boolean {
        assertThread()
        // The cast throws for an id with no map entry, including null, so callers must pass a
        // listed id.
        val recent = recentLocations[id] as RecentLocation
        return recent.isFavorite()
    }

    /**
     * Cannot be used for #home
     */
    public fun moveToTop(recentLocationId: String, listener: RecentMoveListener?) {
        assertThread()
        // The home alias is rejected before resolution, since it never appears in recents.
        check("#home" != recentLocationId)
        val locationId = resolveLocationId(recentLocationId)
            ?: throw IllegalStateException("Required value was null.")
        // The resolved id must be present in both the list and the map.
        check(recents.contains(locationId)) { "Unknown location id=$locationId" }
        check(recentLocations.containsKey(locationId)) { "Location id=$locationId is not present in map" }
        check((recents.isNotEmpty())) { "Recent location list is empty" }

        val movedRecentLocation =
            recentLocations.get(locationId) ?: throw IllegalStateException("Required value was null.")
        val movedRecentIndex = recents.indexOf(locationId)
        MpLogger.debug(
            "LocationManager",
            "moveToTop: " + recentLocationId + ", from=" + movedRecentIndex
        )
        // Moves the entry to index 0, the top of the favorites. The check rejects moving a plain
        // recent above a favorite, based on the entry at the top of the list.
        if (movedRecentIndex != 0) {
            val topRecentId = recents.first()
            val topRecentLocation =
                recentLocations.get(topRecentId) ?: throw IllegalStateException("Required value was null.")

            check(
                !((!movedRecentLocation.isFavorite()) &&
                        (topRecentLocation.isFavorite()))
            ) { "Invalid recent locations state: movedRecent.isFavorite=" + movedRecentLocation.isFavorite() + ", topRecent.isFavorite=" + topRecentLocation.isFavorite() }

            // Removing and inserting at 0 shifts the entries that were above it down by one; e.g.
            // moving index 3 puts the old entries 0 to 2 at 1 to 3.
            recents.removeAt(movedRecentIndex)
            recents.add(0, locationId)
            getOrCreateDelta().setRecentsChanged(true)
        }
        // The listener is called even when the entry was already at index 0, with both positions
        // 0.
        listener?.onMoved(movedRecentIndex, 0, locationId)
    }

    public fun setFavorite(locationId: String, isFavorite: Boolean, listener: RecentMoveListener?) {
        assertThread()
        MpLogger.debug("LocationManager", "setFavorite: " + locationId + ", " + isFavorite)
        // The home alias can never be a favorite.
        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }
        val geoLocationId = resolveLocationId(locationId)
            ?: throw IllegalStateException("Required value was null.")
        check((geoLocationId.startsWith("gn:"))) { "gn missing, id=${locationId}" }
        if (geoLocationId == "") {
            CrashReporter.logException(IllegalStateException("locationId can't be null or empty"))
        }
        if (!recentLocations.containsKey(geoLocationId)) {
            throw RuntimeException("unknown location id: $geoLocationId")
        }
        val recent = recentLocations.get(geoLocationId)
            ?: throw IllegalStateException("Required value was null.")

        // Setting the state it already has throws.
        check((recent.isFavorite() != isFavorite)) { "Location is already in state isFavorite=" + isFavorite }
        recent.setFavorite(isFavorite)
        // The entry is removed and reinserted just below the last remaining favorite, so marking
        // puts it at the bottom of the favorites and unmarking puts it at the top of the plain
        // recents. Example: [F1, F2, R1] with F1 unmarked scans [F2, R1], finds the last favorite
        // at 0, and reinserts F1 at 1.
        val movedRecentIndex = recents.indexOf(geoLocationId)
        recents.remove(geoLocationId)
        val list = recents
        val iter = list.listIterator(list.size)
        var lastFavoriteIndex = -1
        while (iter.hasPrevious()) {
            val currentId = iter.previous()
            val currentRecent = recentLocations.get(currentId)
            if (currentRecent != null && currentRecent.isFavorite()) {
                lastFavoriteIndex = iter.nextIndex()
                break
            }
        }
        val previousIndex = if (lastFavoriteIndex >= 0) {
            lastFavoriteIndex + 1
        } else {
            0
        }
        val isDuplicate = recents.contains(locationId)
        if (DebugFlags.isDebug) {
            check(!isDuplicate) { "Duplicate location $locationId" }
        }
        if (!isDuplicate) {
            recents.add(previousIndex, geoLocationId)
        }
        // The listener gets the old index, the new index and the normalized id.
        listener?.onMoved(movedRecentIndex, previousIndex, LocationIds.normalizeId(locationId))
        getOrCreateDelta().setRecentsChanged(true)
    }

    public fun getGeoLocationId(): String? {
        assertThread()
        return geoLocationStore.getLocationId()
    }


    /**
     * Marks the info persistent; when the server redirects it, the landscape is adjusted on the
     * redirect target instead, while the fixed home id stays the original info's id. Any landscape
     * id other than the one the IP listener assigns is replaced with "#global". Finally "#home" is
     * selected without touching recents, also when info is null.
     */
    public fun setHomeInfo(info: GeoLocationInfo?) {
        assertThread()
        if (info != null) {
            info.setPersistent(true)
            val id = info.getId()
            val serverInfo = info.getServerInfo()
            var newInfo = info
            if (serverInfo.hasRedirect()) {
                val fixedId = serverInfo.getRedirectId() ?: throw IllegalStateException("Required value was null.")
                newInfo = LocationInfoCollection.get(fixedId)
            }
            if ("com.yowindow.village" != newInfo.getLandscapeId()) {
                newInfo.setLandscapeId("#global")
            }
            setFixedHomeId(id)
        }
        selectLocation("#home", true)
    }


    public fun getIpLocationInfo(): IpLocationInfo? {
        assertThread()
        return ipLocationInfo
    }

    /**
     * Enables thread checks and passes the flag to the location stores.
     */
    public fun setActive(isActive: Boolean) {
        // Not thread-checked itself, so setup code can switch checks on from any thread.
        this.isActive = isActive
        val ipLocationInfo = getIpLocationInfo()
        if (ipLocationInfo != null) {
            ipLocationInfo.setActive(isActive)
        }
        // The geo store is told the same flag through setReady.
        geoLocationStore.setReady(isActive)
    }

    /**
     * Writes the geo flag, the fixed home, the raw selected id, the geo store under "geoLocation",
     * and the IP info only when known; readState reads these same keys back.
     */
    public fun saveState(parent: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putBooleanOrRemove(parent, "geoLocationEnabled", isGeoLocationEnabled, false)
        JsonHelper.putString(parent, "homeLocationId", getFixedHomeId())
        JsonHelper.putString(parent, "selectedId", getSelectedId())
        val geoLoc = linkedMapOf<String, JsonElement>()
        geoLocationStore.saveTo(geoLoc)
        parent["geoLocation"] = JsonObject(geoLoc)
        val ipLocationInfo = getIpLocationInfo()
        if (ipLocationInfo != null) {
            val ipLoc = linkedMapOf<String, JsonElement>()
            ipLocationInfo.writeJson(ipLoc)
            parent["ipLocation"] = JsonObject(ipLoc)
        }
    }

    public fun getUpdateTimer(): Timer? {
        assertThread()
        return updateTimer
    }

    public fun startUpdateTimer() {
        assertThread()
        // Applies the geo subscription first, then creates and starts a 60000 timer; each call
        // makes a new timer and replaces the stored reference.
        updateGeoLocationListening()
        val timer = Timer(60000L)
        timer.start()
        updateTimer = timer
    }

    public fun setIpLocationTask(task: LocationInfoDownloadTask?) {
        assertThread()
        ipLocationTask = task
    }

    public fun containsRecent(recentLocationId: String?): Boolean {
        assertThread()
        return this.recents!!.indexOf(recentLocationId) != -1
    }

    /**
     * Unlike most setters this one skips the thread check and raises no flag.
     */
    public fun setIpLocationInfo(info: IpLocationInfo?) {
        ipLocationInfo = info
    }

    /**
     * Takes effect on the next step of a weather search and raises no delta flag.
     */
    public fun setGeoRadius(radius: Long) {
        assertThread()
        if (geoRadius == radius) {
            return
        }
        geoRadius = radius
    }

    /**
     * Swaps the positions of two resolved ids in place; favorite flags and the map are not
     * changed, so the caller keeps favorites above plain recents.
     */
    public fun swapRecents(fromLocationId: String, toLocationId: String) {
        MpLogger.debug("LocationManager", "swapRecents: $fromLocationId <=> $toLocationId")
        if ("#home" == fromLocationId) {
            throw RuntimeException("Home location not")
        }
        if ("#home" == toLocationId) {
            throw RuntimeException("Home location not")
        }
        val fromId = resolveLocationId(fromLocationId) ?: throw IllegalStateException("Required value was null.")
        val toId = resolveLocationId(toLocationId) ?: throw IllegalStateException("Required value was null.")
        val fromIndex = recents.indexOf(fromId)
        val toIndex = recents.indexOf(toId)
        MpLogger.debug("LocationManager", "swapRecents: from $fromIndex, to $toIndex")
        this.recents[fromIndex] = toId
        this.recents[toIndex] = fromId
        getOrCreateDelta().setRecentsChanged(true)
    }

    /**
     * Posts the pending delta to the main thread, if there is one.
     */
    public fun flushPendingDelta(): Boolean {
        assertThread()
        val mainThread = Platform.getThreadController()
        val d = pendingDelta
        if (d != null) {
            val dd = d
            // The field is cleared before posting, so flags set after this call go into a new
            // delta instead of the one already posted.
            pendingDelta = null
            mainThread.post(object : MpRunnable {
                public override fun run() {
                    postDelta(dd)
                }
            })
            // True means a delta was posted; false means there was nothing pending.
            return true
        } else {
            return false
        }
    }

    public fun loadWeather(locationId: String?, requestId: String?) {
        assertThread()
        val request = createRequest(locationId, requestId)
        // The callback is null, so nothing here sees the loaded record.
        WeatherManager.getCache().loadRecord(request, null)
    }

    public fun clearRecents() {
        // Clears both the list and the map, then raises all flags.
        assertThread()
        recents.clear()
        recentLocations.clear()
        markChanged()
    }

    /**
     * Writes recents in list order as objects holding the id and, for favorites only, an
     * isFavorite flag; ids with no loaded info are reported and left out.
     */
    public fun writeRecentLocationsJson(map: MutableMap<String, JsonElement>) {
        MpLogger.debug("LocationManager", "writeRecentLocationsJson: " + recents.size)
        val recentIds = mutableListOf<JsonElement>()
        map["location"] = JsonArray(recentIds)
        val recents = recents
        var lastFavoritesIndex = -1
        var lastRecentsIndex = -1
        val ids = mutableListOf<String>()
        run {
            var index = 0
            val length = recents.size
            while (index < length) {
                val id = recents[index]
                // A listed id with no map entry throws.
                val recent = recentLocations.get(id)
                    ?: throw IllegalStateException("Required value was null.")
                val locationInfo = LocationInfoCollection.find(id)
                if (locationInfo == null) {
                    CrashReporter.putValue("id", id)
                    CrashReporter.logException(IllegalStateException("location info is null, save skipped"))
                } else {
                    val jsonMap = linkedMapOf<String, JsonElement>()
                    JsonHelper.putString(jsonMap, "id", id)
                    val isFavorite = recent.isFavorite()
                    // Same order check as readRecentLocationsJson: the latest favorite index must
                    // stay below the first plain index, else it is reported.
                    if (isFavorite) {
                        lastFavoritesIndex = index
                    } else if (isFavorite == false && lastRecentsIndex == -1) {
                        lastRecentsIndex = index
                    }
                    if (lastFavoritesIndex != -1 && lastRecentsIndex != -1) {
                        if (DebugFlags.strictChecks) {
                            check(lastFavoritesIndex < lastRecentsIndex) { "Recent locations must be located below favorites" }
                        }
                        if (lastFavoritesIndex > lastRecentsIndex) {
                            CrashReporter.putValue("f_r", lastFavoritesIndex.toString() + ", " + lastRecentsIndex)
                            CrashReporter.logException(RuntimeException("Recent locations must be located below favorites"))
                        }
                    }
                    if (isFavorite) {
                        JsonHelper.putBooleanOrRemove(jsonMap, "isFavorite", true, false)
                    }
                    // Debug only: a repeated id throws, since recents should hold each id once.
                    if (DebugFlags.isDebug) {
                        if (ids.contains(id)) {
                            throw IllegalStateException("Duplicate location $id")
                        } else {
                            ids.add(id)
                        }
                    }
                    recentIds.add(JsonObject(jsonMap))
                }
                index = index + 1
            }
        }
    }

    // The names other parts of the app call these members by.
    public fun getHomeLocationId(): String = homeGeoLocationId
    public fun getHomeId(): String = homeGeoLocationId
    public fun getLocationInfo(): LocationInfo = geoLocationStore
    public fun getIds(): MutableList<String> = recents
    public fun resolveId(id: String?): String? = resolveLocationId(id)
    public fun select(id: String, skipRecent: Boolean) = selectLocation(id, skipRecent)
    public fun setSelectedLocation(id: String, skipRecent: Boolean) = selectLocation(id, skipRecent)
    public fun selectId(id: String) = selectLocation(id)
    public fun findFirstId(): String? = getFirstRecent()
    /**
     * Applies pending info changes in the collection, then flushes, which publishes the delta left
     * by readState or readRecentLocationsJson.
     */
    public fun apply() { LocationInfoCollection.applyAll(); flushPendingDelta() }
    public fun getGeoLocationMonitor(): LocationInfoSource? = geoLocations
    /** The info of the place the device is in, while known. */
    public fun getGeoLocationInfo(): GeoLocationInfo? = LocationInfoCollection.find(geoLocationStore.getLocationId())
    /** Asks the screens to read the locations again, as after their info was edited. */
    public fun reload() = markChanged()
    /**
     * Same search as findBestWeather, under another name.
     */
    public fun findUpdatedWeather(force: Boolean, requestId: String, callback: WeatherRecord.Callback) =
        findBestWeather(force, requestId, callback)

    public companion object {
        // Turns on the info logs in the weather search.
        @JvmField
        public var DEBUG: Boolean = false

        // NaN gives null; any other value is formatted with 5 decimals, e.g. 12.5 becomes
        // "12.50000".
        public fun formatCoordinate(value: Double): String? {
            if (value.isNaN()) {
                return null
            }
            return Platform.formatNumber(value, "%.5f")
        }

        public fun formatLatitude(latitude: Double): String? {
            // A latitude past a pole is held at the pole. The result is formatted with 5 decimals.
            return formatCoordinate(latitude.coerceIn(-90.0, 90.0))
        }

        public fun formatLongitude(longitude: Double): String? {
            // A longitude past 180 degrees is brought back into [-180, 180]: 190 is -170.
            return formatCoordinate(if (longitude > 180 || longitude < -180) (longitude + 180).mod(360.0) - 180 else longitude)
        }
    }
}
