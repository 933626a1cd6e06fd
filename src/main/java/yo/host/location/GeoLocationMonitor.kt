/*
 * Turns device locations into location-info downloads and keeps a location manager's geo store and
 * a list of recently visited location ids up to date. A platform monitor must be assigned through
 * androidLocationMonitor before prepare, update or dispose, because its getter throws while unset.
 * That monitor feeds locations and errors to two listeners. Each location is checked against the
 * stored coordinates and against any pending download, and a new download starts only when the
 * move exceeds 1 km. Info passed to onLocationInfoKnown rewrites the store and the visited list,
 * then notifies every queued GeoLocationRequestTask. Continuous monitoring runs while prepare()
 * calls outnumber finish() calls or tasks are queued, and a one-shot request covers the start.
 */
package yo.host.location

import android.location.Location
import lib.android.system.location.GeoLocationMonitor as AndroidLocationMonitor
import lib.android.system.location.LastLocationTask as LocationRequestTask
import lib.core.AppLog as Logger
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.geo.GeoUtil
import rs.lib.mp.time.TimeUtil
import yo.host.AppHost
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.GeoLocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationInfoCollection as LocationRepository
import yo.lib.mp.model.location.info.LocationInfoSource

/**
 * The locationManager supplies the geoLocationStore, whose coordinates, timestamps and location id
 * are read for distance checks and rewritten when new info is known.
 */
open class GeoLocationMonitor(private var locationManager: LocationManager) : LocationInfoSource {

    /**
     * The getter throws NullPointerException while no monitor is set, so every method that touches
     * the platform monitor requires assignment first.
     */
    var androidLocationMonitor: AndroidLocationMonitor
        get() = androidLocationMonitorOrNull
            ?: throw NullPointerException("myAndroidLocationMonitor is not assigned yet")
        set(monitor) {
            // Assigning the same instance again does nothing; without this guard the current
            // monitor would be disposed and then subscribed to again.
            if (androidLocationMonitorOrNull == monitor) return

            // The replaced monitor is unsubscribed and disposed, so this class owns whichever
            // monitor it holds.
            androidLocationMonitorOrNull?.let { last ->
                last.getOnLocationReceived().remove(locationListener)
                last.getOnError().remove(errorListener)
                last.dispose()
            }

            androidLocationMonitorOrNull = monitor

            androidLocationMonitor.getOnLocationReceived().add(locationListener)
            androidLocationMonitor.getOnError().add(errorListener)
        }
    /**
     * Dispatched with a null event each time onLocationInfoKnown finishes updating the store, and
     * exposed through getListeners().
     */
    private val stateObservable: EventDispatcher<Event> = EventDispatcher()

    // 50 last locations in memory
    private val visitedLocationIds = ArrayList<String>()
    /**
     * Forwards every received location to locationReceived; a null location fails checkNotNull
     * with IllegalStateException.
     */
    private val locationListener = object : EventListener<Location?> {
        override fun onEvent(e: Location?) {
            locationReceived(checkNotNull(e))
        }
    }

    /**
     * Forwards monitor errors to every queued task; a null error fails the cast and throws.
     */
    private val errorListener = object : EventListener<RsError?> {
        override fun onEvent(e: RsError?) {
            notifyLocationError(e as RsError)
        }
    }

    /**
     * Seeded in init from the stored location id, replaced in onLocationInfoKnown, and handed to
     * tasks as the current answer.
     */
    var lastLocationInfo: GeoLocationInfo? = null
        private set

    // location request and completion tracking
    private var locationRequestTasks = ArrayList<GeoLocationRequestTask>()

    private val defaultDownloader = WorkerLocationInfoDownloader()
    /**
     * Starts as the same object the downloader getter returns, so locationReceived and
     * requestLocationInfo act on one downloader.
     */
    private var infoDownloader: LocationInfoDownloader = downloader

    /**
     * Restores the last known id from the store; find may yield null, and isReady stays false, so
     * tasks added before fresh info arrives trigger monitoring instead of an immediate answer.
     */
    init {
        val locId = locationManager.geoLocationStore.locationId
        if (locId != null) {
            lastLocationInfo = LocationRepository.find(locId)
            visitedLocationIds += locId
        }
    }

    /**
     * Always yields defaultDownloader.
     */
    private val downloader: LocationInfoDownloader
        get() {
            return defaultDownloader
        }

    /**
     * Starts a one-shot request. When it finishes, the field is cleared and updateMonitoring
     * decides whether continuous monitoring takes over; for example, after one prepare() with no
     * finish(), the count is still 1, so monitoring starts. If startRequest returns null, nothing
     * runs and the field stays null.
     */
    private fun startLocationRequest() {
        check(androidLocationRequestTask == null) { "androidLocationRequestTask is already running" }

        val task = androidLocationMonitor.startRequest()
        this.androidLocationRequestTask = task
        if (task != null) {
            task.onFinishSignal.once(object : EventListener<Event> {
                override fun onEvent(e: Event?) {
                    androidLocationRequestTask = null

                    updateMonitoring()
                }
            })
            task.start()
        }
    }

    /**
     * Starts download of geo location info
     */
    private fun requestLocationInfo(restart: Boolean) {
        // Downloads for the platform monitor's last location rather than the location passed to
        // locationReceived; that last location must be non-null or checkNotNull throws.
        val location = checkNotNull(androidLocationMonitor.getLastLocation())
        val downloader = downloader

        // A pending download for exactly the same latitude and longitude is kept; any other
        // pending one is cancelled so that only one download runs.
        if (downloader.isPending()) {
            if (sameCoordinates(downloader.location, location)) {
                val msg =
                    "location lat=" + location.latitude + ", lon=" + location.longitude
                Logger.log("New location-info download skipped, because info download is in progress for the same coordinates," + msg)
                return
            }
            downloader.cancel()
        }

        // restart is true when called from the background-state listener and false when called
        // from locationReceived.
        downloader.download(location, restart)
    }

    /**
     * Returns true when there are no previous coordinates (either is NaN) or when the new point
     * lies more than 1000 m away; for example, 800 m gives false and 1500 m gives true. With
     * useFakeLocation, the fake coordinates replace only the new location's coordinates, not the
     * previous ones.
     */
    private fun needDownloadLocationInfo(
        previousLat: Double,
        previousLon: Double,
        location: Location
    ): Boolean {
        // check lat-lon of previous location info
        var needDownload = true
        var lat = location.latitude
        var lon = location.longitude

        if (useFakeLocation) {
            lat = fakeLatitude
            lon = fakeLongitude
        }
        if (!previousLat.isNaN() && !previousLon.isNaN()) {
            // download info if distance is more than 1 kilometer
            val distance = GeoUtil.distance(previousLat, previousLon, lat, lon)
            needDownload = distance > 1000.0f

            if (logEnabled && !AndroidLocationMonitor.suppressLogging) {
                Logger.log(
                    "GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" +
                            needDownload + "\ndistance between location and last lastGeoLocation is " + distance + " meters"
                )
            }
        }

        return needDownload
    }

    /**
     * Has three outcomes. Within 1 km of the stored coordinates, the stored info still holds: its
     * timestamp is refreshed, any pending download is cancelled and tasks get lastLocationInfo.
     * Farther away, with a download pending for a point within 1 km of this one, nothing happens
     * and that download answers. Otherwise any pending download is cancelled and a new one is
     * requested.
     */
    private fun locationReceived(location: Location) {
        if (logEnabled) {
            Logger.log(
                "GeoLocationMonitor.locationReceived(), lat=" + location.latitude
                        + ", lon=" + location.longitude
                        + ", accuracy=" + location.accuracy
            )
        }

        val info = locationManager.geoLocationStore

        // check coordinates against last established location info
        var needDownload = needDownloadLocationInfo(info.latitude, info.longitude, location)
        if (logEnabled) {
            Logger.log(
                "lastGeoInfo.needDownload=" + needDownload +
                        ", lastGeoInfo.getLatitude()=" + info.latitude +
                        ", lastGeoInfo.getLongitude()=" + info.longitude
            )
        }
        val infoDownloader = infoDownloader
        var pendingDownloadLocation: Location? = null
        val isPending = infoDownloader.isPending()
        // Refreshing lastCityIdTimestamp extends the stay in the current city, which
        // onLocationInfoKnown later measures.
        if (!needDownload) {
            info.lastCityIdTimestamp = TimeUtil.now()
            if (isPending) {
                infoDownloader.cancel()
            }
        } else if (isPending) {
            // check coordinates against info downloader
            pendingDownloadLocation = infoDownloader.location
                ?: throw IllegalStateException("pendingLocation is null, but isPending, downloader=$infoDownloader")
            // This second check compares against the pending download's point instead of the
            // stored one.
            needDownload = needDownloadLocationInfo(
                pendingDownloadLocation.latitude,
                pendingDownloadLocation.longitude,
                location
            )
            if (logEnabled) {
                Logger.log(
                    "pending.needDownload=" + needDownload +
                            ", pendingLocation.getLatitude()=" + pendingDownloadLocation.latitude +
                            ", pendingLocation.getLongitude()=" + pendingDownloadLocation.longitude
                )
            }
            if (!needDownload) {
                // don't start download
                return
            } else {
                infoDownloader.cancel()
            }
        }
        if (needDownload) {
            requestLocationInfo(false)
        } else {
            // A snapshot is iterated, as in notifyLocationError; lastLocationInfo may still be
            // null here if init found no info for the stored id.
            var tasks = ArrayList<GeoLocationRequestTask>()
            tasks.addAll(locationRequestTasks)

            for (i in 0 until tasks.size) {
                val task = tasks[i]
                task.onLocationReceived(lastLocationInfo, null)
            }
        }
    }


    /**
     * Notifies all location request tasks as of location monitor failed te determine geo location
     *
     * @param error
     */
    private fun notifyLocationError(error: RsError) {
        // A task removes itself when it finishes, so a copy is iterated.
        for (task in ArrayList(locationRequestTasks)) {
            task.onLocationReceived(null, error)
        }
    }

    /**
     * Starts or stops monitoring, according to current state.
     * Monitoring is needed while monitoringRequestCount is greater than 0
     * or there are location request tasks.
     */
    private fun updateMonitoring() {
        // For example, a count of 0 with one queued task gives true, while a count of 0 with no
        // tasks gives false.
        val needMonitoring = monitoringRequestCount != 0 || locationRequestTasks.size != 0
        if (logEnabled) {
            Logger.log("GoogleGeoLocationMonitor.updateMonitoring(), needMonitoring=" + needMonitoring)
        }
        // Acts only on a change, so repeated calls leave the monitor alone and the background
        // listener is added at most once per start.
        if (androidLocationMonitor.isMonitoring() == needMonitoring) {
            return
        }
        val alarmSetup = AppHost.getInstance().alarmSetup
        // The background-state listener is registered exactly while this method keeps monitoring
        // running.
        if (!needMonitoring) {
            androidLocationMonitor.stopMonitoring()
            alarmSetup.onBackgroundStateChange.remove(backgroundStateListener)
            return
        }
        androidLocationMonitor.startMonitoring()
        alarmSetup.onBackgroundStateChange.add(backgroundStateListener)
    }

    /**
     * On a background-state change, rechecks the last platform location against the stored
     * coordinates. Beyond 1 km it requests info with restart set; otherwise it only extends the
     * current-city timestamp. Without a last location it does nothing.
     */
    private val backgroundStateListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            Logger.log("GoogleGeoLocationMonitor.onBackgroundStateChange()")
            val location = androidLocationMonitor.getLastLocation()

            if (location == null) {
                return
            }
            val info = locationManager.geoLocationStore
            val lat = info.latitude
            val lon = info.longitude
            val needDownload = needDownloadLocationInfo(lat, lon, location)
            if (needDownload) {
                requestLocationInfo(true)
                return
            }

            info.lastCityIdTimestamp = TimeUtil.now()
        }
    }

    override fun update() {
        androidLocationMonitor.update()
    }

    /**
     * Returns the live list, so changes made by callers alter this monitor's visited ids.
     */
    final override fun getVisitedIds(): ArrayList<String> = visitedLocationIds

    /**
     * Increases the waiters for current location counter and starts a location request
     * if monitoring is off and no request is running
     */
    override fun prepare() {
        // Counted even when nothing starts, so each prepare() needs a matching finish(). If
        // monitoring is already on or a one-shot request is running, the count alone keeps
        // monitoring alive at the next updateMonitoring.
        monitoringRequestCount++
        if (androidLocationMonitor.isMonitoring()) {
            // already running
            return
        }
        if (androidLocationRequestTask != null) {
            return
        }
        startLocationRequest()
    }

    /**
     * Should be used to unregister location listener, registered with #prepare()
     */
    override fun finish() {
        // A finish() without a prior prepare() throws IllegalStateException instead of letting the
        // count go negative.
        check(monitoringRequestCount != 0) { "monitoringRequestCount is 0" }
        monitoringRequestCount--
        updateMonitoring()
    }

    /**
     * Clears data
     */
    override fun clear() {
        androidLocationMonitor.clear()
    }

    override fun getListeners() = stateObservable

    /**
     * Set once onLocationInfoKnown has run; it decides whether addLocationRequestTask answers at
     * once.
     */
    private var isReady = false

    /**
     * The background listener is removed only if registered, the platform monitor is disposed (so
     * one must be assigned), and the downloader is reset.
     */
    override fun dispose() {
        disposed = true
        val alarmSetup = AppHost.getInstance().alarmSetup
        if (alarmSetup.onBackgroundStateChange.has(backgroundStateListener)) {
            alarmSetup.onBackgroundStateChange.remove(backgroundStateListener)
        }
        androidLocationMonitor.dispose()
        defaultDownloader.reset()
    }

    /**
     * Informs monitor that location info is known.
     *
     * @param latitude
     * @param longitude
     * @param altitude
     * @param accuracy
     * @param info
     */
    fun onLocationInfoKnown(
        latitude: Double,
        longitude: Double,
        altitude: Double,
        accuracy: Float,
        info: GeoLocationInfo
    ) {
        val locationId = info.getId()

        Logger.log("GeoLocationMonitor.locationInfoKnown(), add visited location=" + locationId)
        // Moves the id to the end, most recent last. With 50 entries, a new id grows the list to
        // 51 and the oldest at index 0 is dropped, while an id already present only moves.
        var index = visitedLocationIds.indexOf(locationId)
        if (index != -1) {
            visitedLocationIds.removeAt(index)
        }
        visitedLocationIds.add(locationId)
        if (visitedLocationIds.size > 50) {
            visitedLocationIds.removeAt(0)
        }
        lastLocationInfo = info
        isReady = true
        if (logEnabled) {
            Logger.log("id=" + locationId + ", name=" + info.getName())
        }
        // The info must already be in the repository; otherwise a RuntimeException is thrown after
        // lastLocationInfo and the visited list have already changed.
        val myInfo = LocationRepository.find(locationId)

        if (myInfo == null) {
            throw RuntimeException("LocationInfo is null for locationId=" + locationId)
        }
        val geoInfo = locationManager.geoLocationStore
        geoInfo.setCoordinates(latitude, longitude)
        geoInfo.setAltitude(altitude)
        geoInfo.setAccuracy(accuracy)
        // A city change is judged by the normalized names of the old and new ids, not by the ids
        // themselves.
        val newGeoCityId = LocationIds.normalizeId(locationManager.getLocationName(locationId))
        val oldId = geoInfo.locationId
        val oldGeoCityId = LocationIds.normalizeId(oldId)
        val oldGeoCityName = LocationIds.normalizeId(locationManager.getLocationName(oldId))
        if (oldGeoCityName != newGeoCityId) {
            // Only a previous city with a known name and both timestamps defined is measured. For
            // example, first at 10:00 and last at 13:00 gives 10800000 ms, which is above 7200000
            // (2 hours), so the old city goes into recents.
            if (oldGeoCityName != null && !TimeUtil.isUndefined(geoInfo.firstCityIdTimestamp) && !TimeUtil.isUndefined(
                    geoInfo.lastCityIdTimestamp
                )
            ) {
                val timeDif = geoInfo.lastCityIdTimestamp - geoInfo.firstCityIdTimestamp
                val wasLongStay = timeDif > 7200000L
                Logger.log(
                    "geo-city change" +
                            "\nfirst.timestamp=" + TimeUtil.formatTime(geoInfo.firstCityIdTimestamp) +
                            "\nlast.timestamp=" + TimeUtil.formatTime(geoInfo.lastCityIdTimestamp) +
                            "\noldGeoCityAge=" + timeDif / 3600000L + " hours" +
                            "\nwasLongStay=" + wasLongStay +
                            "\n"
                )
                if (wasLongStay) {
                    locationManager.addRecent(oldGeoCityName)
                }
            }
            // A city change starts a new stay.
            geoInfo.firstCityIdTimestamp = TimeUtil.now()
        }
        // locationId is written only when it differs from the normalized old id.
        if (oldGeoCityId != locationId) {
            geoInfo.locationId = locationId
        }
        geoInfo.lastCityIdTimestamp = TimeUtil.now()
        // Store listeners are notified first, then this monitor's listeners, then each queued
        // task, all after the store is fully updated.
        geoInfo.dispatchChanges()
        getListeners().dispatch(null)
        // notify each active request task
        for (task in ArrayList(locationRequestTasks)) {
            task.onLocationReceived(info, null)
        }
    }

    private var androidLocationMonitorOrNull: AndroidLocationMonitor? = null

    private var androidLocationRequestTask: LocationRequestTask? = null
    /**
     * The number of prepare() calls not yet matched by finish().
     */
    private var monitoringRequestCount = 0
    private var disposed = false

    /**
     * Removes task from the queue
     *
     * @param task
     */
    fun removeLocationRequestTask(task: GeoLocationRequestTask?) {
        // Removing a task that is not queued, or null, changes nothing but still re-evaluates
        // monitoring; removing the last task while the count is zero stops monitoring.
        locationRequestTasks.remove(task)
        updateMonitoring()
    }

    /**
     * Adds task to the end of queue
     *
     * @param task
     */
    fun addLocationRequestTask(task: GeoLocationRequestTask) {
        locationRequestTasks.add(task)
        // Once info is known, the task is answered at once unless a download is pending, in which
        // case the download result answers it. Before that, the now non-empty queue makes
        // updateMonitoring start monitoring.
        if (isReady) {
            if (lastLocationInfo != null && !infoDownloader.isPending()) {
                task.onLocationReceived(lastLocationInfo, null)
            }
        } else {
            updateMonitoring()
        }
    }

    companion object {

        /**
         * Enable or disable debug logging messages
         */
        @JvmField
        var logEnabled: Boolean = false

        /**
         * This flag used to emulate geo location in runtime.
         */
        @JvmField
        var useFakeLocation: Boolean = false

        /**
         * Latitude used instead of the real one when [useFakeLocation] is set.
         */
        @JvmField
        var fakeLatitude: Double = 0.0

        /**
         * Longitude used instead of the real one when [useFakeLocation] is set.
         */
        @JvmField
        var fakeLongitude: Double = 0.0


        /**
         * Both null counts as equal and one null as different; otherwise latitude and longitude
         * must match exactly, so any tiny shift counts as a new point.
         */
        private fun sameCoordinates(location: Location?, location2: Location?): Boolean {
            if (location == null || location2 == null) {
                return location == null && location2 == null
            }
            return (location.latitude == location2.latitude && location.longitude == location2.longitude)
        }
    }

}
