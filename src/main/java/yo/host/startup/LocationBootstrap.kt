/*
 * Sets up the app's server addresses and its location state at startup. initYoServers picks the
 * main and location server hosts and fills the shared request params. initialize loads stored
 * landscapes and locations once, and assigns a fixed fallback home when the stored home id has no
 * info. start attaches listeners, seeds demo locations into an empty repository and purges
 * locations nothing refers to any more. Collection changes go through locationChangeListener into
 * applyLocationDelta, which updates the landscape records, and the companion derives names and
 * links from the build-wide flags.
 */
package yo.host.startup

import android.content.pm.PackageManager
import kit.android.AppContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.DebugFlags
import lib.core.AppLog as Log
import rs.lib.mp.Platform
import rs.lib.mp.ErrorReporter as CrashReporter
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.util.MiscUtils
import app.location.server.YoServer
import app.location.util.LandscapeIds
import app.location.repo.LocationRepository
import yo.host.startup.options.OptionsDebug
import yo.host.startup.prefs.Prefs
import yo.host.ui.landscape.LandscapeStorage
import yo.host.ui.landscape.LandscapeUpdater
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.repository.YoRepository
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.GeoLocationInfo as LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.widget.WidgetItem
import yo.widget.WidgetManager

/**
 * Holds one instance of each shared manager, built when the bootstrap is created, so every screen
 * reads the same objects through the properties below.
 */
class LocationBootstrap {
    val landscapeUpdater: LandscapeUpdater = LandscapeUpdater()
    val settings: PremiumState = PremiumState()
    val locationModel: LocationManager = LocationManager()
    // The names the screens and workers read these under.
    val locationManager: LocationManager get() = locationModel
    val premiumState: PremiumState get() = settings
    val licenseManager: PremiumState get() = settings
    /**
     * Gets this bootstrap as it is constructed; restore runs in initialize, attach in start, and
     * dropLegacyLocations after every handled collection change.
     */
    val serverManager: OptionsSync = OptionsSync(this)
    val iconPicker: WeatherIconPicker = WeatherIconPicker()
    val landscapeStorage: LandscapeStorage = LandscapeStorage()
    val widgetManager: WidgetManager = WidgetManager()
    /**
     * Set by the first initialize call; any later call throws instead of loading the repositories
     * a second time.
     */
    private var initialized = false
    fun initYoServers() {
        var serverName = randomServerPrefix()
        if (DebugFlags.isDebug) {
            serverName = betaServer
        }
        Log.i("initYoServers(), server name=$serverName")
        val scheme = if (useHttps) "https://" else "http://"
        var serverUrl = "$scheme$serverName.skyapp.example"
        if (DebugFlags.isDebug && OptionsDebug.getServerUrl() != null) {
            serverUrl = OptionsDebug.getServerUrl()
        }
        // The client id comes straight from prefs and is passed to YoServer.init as read.
        val clientId = Prefs.getString("client_id")
        YoServer.init(serverUrl, clientId)
        // Set after init so the version applies to the server configured just above.
        YoServer.apiVersion = 2
        val params = YoServer.params
        params.put("client", clientName)
        val app = AppContext.instance
        // The package asks for its own version name; if NameNotFoundException is thrown, it is
        // rethrown unchecked and stops startup before any further params are set.
        try {
            val versionName =
                app.context.packageManager.getPackageInfo(app.context.packageName, 0).versionName
            params.put("build", versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException(e)
        }
        // This store value adds a marker key with a null value to the request params.
        if (AppBuild.store === Store.HUAWEI) {
            params.put("hms", null)
        }
        // Runs only after client, build and store params are all in place, so the map given to
        // LandscapeIds holds all of them.
        LandscapeIds.serverParams.setParams(MiscUtils.copyIndexedMap(params))
        // The location host is drawn independently of the main one, with even odds between two
        // names; debug builds ignore the draw and use the beta location host.
        val locationServerName = randomLocationServer()
        YoServer.locationServerUrl =
            scheme + (if (DebugFlags.isDebug) betaLocationServer else locationServerName) + ".skyapp.example"
        Log.i("YoServer.locationServerUrl=" + YoServer.locationServerUrl)
    }

    /**
     * Loads the persistent state in a fixed order: landscapes from the database, then locations,
     * then the server manager's saved state, and only then checks the home. The home lookup needs
     * the locations already loaded, or any stored home id would look missing.
     */
    fun initialize() {
        Platform.get().flush()
        // Flush comes before the guard, so a repeated call still runs it before throwing.
        if (initialized) throw IllegalStateException("Already initialized")
        initialized = true
        val repository = YoRepository
        repository.landscapeRepository.readFromDatabase()
        val locationRepository: LocationRepository = repository.locationRepository
        locationRepository.loadLocations()
        serverManager.restore()
        val homeId = locationModel.getHomeId()
        val homeInfo = LocationInfoCollection.find(homeId)
        // A home id with no matching info is reported with the id attached as an extra, and then
        // replaced by the fixed fallback home so startup can go on.
        if (homeInfo == null) {
            val cr = CrashReporter
            cr.setExtra("homeId", homeId)
            cr.report(IllegalStateException("homeInfo is null, Oxford assigned"))
            assignDefaultHome()
        }
    }

    /**
     * Turns on live behaviour once the stored state is loaded: the server manager attaches, the
     * location repository starts listening, and the collection listener is registered. Then the
     * model and landscape repository start, and demo data is added before the purge runs.
     */
    fun start() {
        serverManager.attach()
        val repository = YoRepository
        val locationRepository: LocationRepository = repository.locationRepository
        locationRepository.setDebugMode(true)
        locationRepository.startListening()
        val c = LocationInfoCollection
        // Registered before the model is activated and the demo locations are added, so change
        // events those later steps raise reach applyLocationDelta.
        c.onChange.add(locationChangeListener)
        val m = locationModel
        m.setActive(true)
        repository.landscapeRepository.startModelListening()
        // Demo locations are seeded only when the repository holds none, that is, on a first run
        // or after everything was removed.
        if (locationRepository.isEmpty) {
            loadDemoLocations()
        }
        // Runs last, after any demo ids were put into recents, so those new entries count as used
        // and survive the purge.
        purgeUnusedLocations()
    }

    /**
     * Expects every event to be a DeltaEvent carrying a LocationInfoCollection.Delta; any other
     * event type fails on the cast. Each item in the delta is applied in order, then legacy
     * locations are dropped once per event.
     */
    private val locationChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            Platform.get().flush()
            val delta = (e as DeltaEvent).value as LocationInfoCollection.Delta
            Log.i("onLocationInfoCollectionChange(), delta...\n$delta")
            for (item in delta.items) {
                applyLocationDelta(item)
            }
            serverManager.dropLegacyLocations()
        }
    }

    /**
     * Parses a fixed JSON list of demo locations, adds each as a LocationInfo to the collection,
     * and records its id in recents. The recents are added in one call and the pending delta is
     * flushed, so listeners see them as a single batch.
     */
    private fun loadDemoLocations() {
        val recents: MutableList<String> = ArrayList()
        val json = "{\n" +
            "\t\t\"location\" :[\n" +
            "\t\t{\n" +
            "         \"landscape\": \"com.yowindow.town\",\n" +
            "\t\t  \"demo\": \"true\",\n" +
            "         \"server\": {\n" +
            "             \"id\": \"gn:3067696\",\n" +
            "             \"name\": \"Prague\",\n" +
            "             \"path\": \"3077311/3067695/3067696\",\n" +
            "             \"latitude\": \"50.09\",\n" +
            "             \"longitude\": \"14.42\",\n" +
            "             \"e_time_zone\": \"2:00\",\n" +
            "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
            "             \"icao_id\": \"LKKB\",\n" +
            "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
            "            }\n" +
            "        },\n" +
            "        {\n" +
            "\t\t     \"demo\": \"true\",\n" +
 "            \"server\": {\n" +
 "\"icao_distance\": \"1.82548\",\n" +
 "\"id\": \"5128581\",\n" +
 "\"latitude\": \"40.71\",\n" +
 "\"longitude\": \"-74.01\",\n" +
 "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
 "\"p\": \"8175133\",\n" +
 "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n" +
 "\"elevation\": \"57\",\n" +
 "\"e_time_zone\": \"-5:00\",\n" +
 "\"path\": \"6252001/5128638/5128581\",\n" +
 "\"landscapes\": {\n" +
 "\"l\": [\n" +
 "{\n" +
 "\"id\": \"640\",\n" +
 "\"name\": \"Empire State Building\",\n" +
 "\"v\": \"9\",\n" +
 "\"geoname_id\": \"5128581\"\n" +
 "},\n" +
 "{\n" +
 "\"id\": \"150\",\n" +
 "\"name\": \"Liberty Statue\",\n" +
 "\"geoname_id\": \"5128581\"\n" +
 "},\n" +
 "{\n" +
 "\"id\": \"203\",\n" +
 "\"name\": \"Lower Manhattan\",\n" +
 "\"geoname_id\": \"5128581\"\n" +
 "},\n" +
 "{\n" +
 "\"geoname_id\": \"5128581\",\n" +
 "\"name\": \"New York skyline\",\n" +
 "\"id\": \"204\"\n" +
 "},\n" +
 "{\n" +
 "\"id\": \"210\",\n" +
 "\"name\": \"Brooklyn Bridge\",\n" +
 "\"geoname_id\": \"5128581\"\n" +
 "},\n" +
 "{\n" +
 "\"id\": \"147\",\n" +
 "\"name\": \"Chrysler Building\",\n" +
 "\"geoname_id\": \"5128581\"\n" +
 "}\n" +
 "]\n" +
 "},\n" +
 "\"country_name\": \"United States\",\n" +
 "\"icao_name\": \"MANHATTAN/DWNTWN\",\n" +
 "\"name\": \"New York\",\n" +
 "\"icao_id\": \"KJRB\"\n" +
 "}\n" +
 "\t\t  },\n" +
 "         {\n" +
 "             \"landscape\": \"com.yowindow.valley\",\n" +
 "\t\t      \"demo\": \"true\",\n" +
 "             \"server\": {\n" +
 "                 \"id\": \"gn:2775220\",\n" +
 "                 \"name\": \"Innsbruck\",\n" +
 "                 \"path\": \"2782113/2763586/2775220\",\n" +
 "                 \"latitude\": \"47.26\",\n" +
 "                 \"longitude\": \"11.39\",\n" +
 "                 \"e_time_zone\": \"2:00\",\n" +
 "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
 "                 \"icao_id\": \"LOWI\",\n" +
 "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
 "                 \"currentProviderId\": \"metar\",\n" +
 "                 \"forecastProviderId\": \"yrno\"\n" +
 "             }\n" +
 "         },\n" +
 "\n" +
 "\n" +
 "        {\n" +
 "            \"landscape\": \"com.yowindow.oriental\",\n" +
 "\t\t     \"demo\": \"true\",\n" +
 "\t\t    \"server\": {\n" +
 "                \"id\": \"gn:1850147\",\n" +
 "                \"name\": \"Tokyo\",\n" +
 "                \"path\": \"1861060/1850144/1850147\",\n" +
 "                \"latitude\": \"35.61\",\n" +
 "                \"longitude\": \"139.58\",\n" +
 "                \"e_time_zone\": \"9:00\",\n" +
 "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
 "                \"icao\": \"RJTT\",\n" +
 "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
 "            }\n" +
 "        },\n" +
 "        {\n" +
 "            \"landscape\": \"com.yowindow.seaside\",\n" +
 "\t\t     \"demo\": \"true\",\n" +
 "\t\t    \"server\": {\n" +
 "                \"id\": \"gn:5368361\",\n" +
 "                \"name\": \"Los Angeles\",\n" +
 "                \"path\": \"6252001/5332921/5368361\",\n" +
 "                \"latitude\": \"34.05\",\n" +
 "                \"longitude\": \"-118.24\",\n" +
 "                \"e_time_zone\": \"-8:00\",\n" +
 "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
 "                \"icao\": \"KCQT\",\n" +
 "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
 "            }\n" +
 "        },\n" +
 "        {\n" +
 "  \"demo\": \"true\",\n" +
 "  \"server\": {\n" +
 "    \"id\": \"2643743\",\n" +
 "    \"name\": \"London\",\n" +
 "    \"path\": \"2635167/6269131/2643743\",\n" +
 "    \"latitude\": \"51.51\",\n" +
 "    \"longitude\": \"-0.13\",\n" +
 "    \"p\": \"7556900\",\n" +
 "    \"elevation\": \"25\",\n" +
 "    \"country_name\": \"United Kingdom\",\n" +
 "    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n" +
 "    \"e_time_zone\": \"01:00\",\n" +
 "    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
 "    \"feature_code\": \"PPLC\",\n" +
 "    \"icao_id\": \"EGRB\",\n" +
 "    \"landscapes\": {\n" +
 "        \"l\": [\n" +
 "        {\n" +
 "            \"id\": \"1717\",\n" +
 "                \"v\": \"2\",\n" +
 "            \"name\": \"Shard and Bridge Tower\",\n" +
 "            \"geoname_id\": \"2643743\"\n" +
 "        },\n" +
 "        {\n" +
 "            \"id\": \"558\",\n" +
 "                \"geoname_id\": \"2643743\",\n" +
 "            \"v\": \"3\",\n" +
 "            \"name\": \"Parliament\"\n" +
 "        },\n" +
 "        {\n" +
 "            \"name\": \"Saint Paul Cathedral\",\n" +
 "                \"v\": \"3\",\n" +
 "            \"geoname_id\": \"2643743\",\n" +
 "            \"id\": \"504\"\n" +
 "        },\n" +
 "        {\n" +
 "            \"geoname_id\": \"2643743\",\n" +
 "                \"v\": \"2\",\n" +
 "            \"name\": \"Ayuntamiento\",\n" +
 "            \"id\": \"1852\"\n" +
 "        },\n" +
 "        {\n" +
 "            \"id\": \"506\",\n" +
 "                \"geoname_id\": \"2643743\",\n" +
 "            \"name\": \"Tower Bridge\",\n" +
 "            \"v\": \"3\"\n" +
 "        },\n" +
 "        {\n" +
 "            \"id\": \"505\",\n" +
 "                \"geoname_id\": \"2643743\",\n" +
 "            \"v\": \"2\",\n" +
 "            \"name\": \"Tower\"\n" +
 "        },\n" +
 "        {\n" +
 "            \"v\": \"2\",\n" +
 "                \"name\": \"London skyline\",\n" +
 "            \"geoname_id\": \"2643743\",\n" +
 "            \"id\": \"502\"\n" +
 "        },\n" +
 "        {\n" +
 "            \"geoname_id\": \"2643743\",\n" +
 "                \"name\": \"Buckingham Palace\",\n" +
 "            \"v\": \"2\",\n" +
 "            \"id\": \"501\"\n" +
 "        },\n" +
 "        {\n" +
 "            \"id\": \"1851\",\n" +
 "                \"name\": \"North Bank\",\n" +
 "            \"v\": \"2\",\n" +
 "            \"geoname_id\": \"2643743\"\n" +
 "        },\n" +
 "        {\n" +
 "            \"name\": \"The Shard 2\",\n" +
 "                \"geoname_id\": \"2643743\",\n" +
 "            \"id\": \"2223\"\n" +
 "        }\n" +
 "]\n" +
 "    }\n" +
 "    }\n" +
 "    }\n" +
 "]\n" +
 "       }"
        // Reads the "location" array from the parsed document; elements are visited in array
        // order, so recents keep the same order as the JSON.
        val location = JsonHelper.getJsonArray(JsonHelper.parseElement(json), "location") as JsonArray
        for (element in location) {
            // Each entry is read from its own JSON object; entries without a "landscape" key are
            // still read and added.
            val info = LocationInfo(null)
            info.readJson(element.jsonObject)
            recents.add(info.id)
            LocationInfoCollection.add(info)
        }
        locationModel.addRecents(recents, false)
        locationModel.flushPendingDelta()
    }

    /**
     * Gathers every location key still in use: home, recents, current and widget ids, the fixed
     * home, the IP location, and every persistent entry. Then, for each of these, the key of its
     * forecast provider is added too. Example: if a kept location's forecast provider id is F, F's
     * key is added as well, so the location F depends on is not purged.
     */
    private fun collectLocationIds(): HashSet<String> {
        val locationIds = collectHomeAndWidgetIds()
        val locationModel = locationModel
        val fixedHomeId = locationModel.getFixedHomeId()
        if (fixedHomeId != null) {
            val key = LocationIds.toKey(fixedHomeId)
            locationIds.add(key)
        }
        val ipLocation = locationModel.getIpLocationInfo()
        if (ipLocation != null) {
            ipLocation.locationId?.let {
                val key = LocationIds.toKey(it)
                locationIds.add(key)
            }
        }
        for (entry in LocationInfoCollection.getAll()) {
            val key = LocationIds.toKey(entry.key)
            val value = entry.value
            // Persistent entries are kept even when nothing else refers to them.
            if (value.isPersistent() && !locationIds.contains(key)) {
                locationIds.add(key)
            }
        }
        // Provider keys go into a separate set and are merged after the loop, because adding to
        // locationIds while iterating it would throw ConcurrentModificationException.
        val forecastIds = HashSet<String>()
        val idIterator = locationIds.iterator()
        while (idIterator.hasNext()) {
            val id = idIterator.next()
            val info = LocationInfoCollection.find(id)
            // An id with no info is only logged and adds no forecast key; the id itself stays in
            // the used set.
            if (info == null) {
                Log.w("info is null, locationId=$id, fixedHomeId=$fixedHomeId")
            } else {
                val forecastProviderId = info.getProviderId("forecast")
                if (forecastProviderId != null) {
                    forecastIds.add(LocationIds.toKey(forecastProviderId))
                }
            }
        }
        locationIds.addAll(forecastIds)
        return locationIds
    }

    /**
     * Collects the ids the home screen and widgets refer to: the home id, every recent, the
     * current location id, the IP location key, and each widget's name. The home id and recents
     * are added as given, while the IP id goes through LocationIds.toKey first.
     */
    private fun collectHomeAndWidgetIds(): HashSet<String> {
        val homeLocations = HashSet<String>()
        val locationModel = locationModel
        homeLocations.add(locationModel.getHomeId())
        homeLocations.addAll(locationModel.recents)
        val currentInfo = locationModel.getLocationInfo()
        val currentId = currentInfo.getLocationId()
        if (currentId != null && !homeLocations.contains(currentId)) {
            homeLocations.add(currentId)
        }
        val ipInfo = locationModel.getIpLocationInfo()
        if (ipInfo != null) {
            val ipId = ipInfo.locationId
            // If IP info exists it must carry a location id; a null id throws
            // IllegalStateException here.
            checkNotNull(ipId) { "Required value was null." }
            val ipKey = LocationIds.toKey(ipId)
            if (!homeLocations.contains(ipKey)) {
                homeLocations.add(ipKey)
            }
        }
        val iterator: Iterator<WidgetItem> = widgetManager.getItems().iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // A widget named "#home" is skipped: that name is a marker rather than a location id,
            // and the home id was already added above.
            if (MiscUtils.equalsNullSafe(item.name, "#home")) continue
            homeLocations.add(item.name)
        }
        return homeLocations
    }

    /**
     * For each landscape change in a location delta, normalises its id and gets the LandscapeInfo
     * with that id, creating and storing one if none exists. Then it copies the change's flags
     * onto the info. Each info is applied as it is updated, and the collection is applied once
     * after the loop.
     */
    private fun applyLocationDelta(delta: LocationDelta) {
        val locationModel = locationModel
        val locationId = delta.getId()

        for (change in delta.getChanges()) {
            val id = LandscapeIds.normalize(change.getId())
            var info = LandscapeInfoCollection.get(id)
            if (info == null) {
                info = LandscapeInfo(id)
                LandscapeInfoCollection.put(info)
            }
            // A change marked new is handled only as new; the reload branch runs only for changes
            // that are not new. Each branch clears the flag it handled on the change, so the same
            // change delivered again does not set the info's flags a second time.
            if (change.isNew()) {
                Log.i("isNew, id=" + change.getId())
                change.setNew(false)
                info.setNew(true)
                // A new landscape for the home location is marked not notified; new landscapes for
                // other locations only get the new flag.
                if (locationModel.getHomeId() == locationId) {
                    info.setNotified(false)
                }
            } else if (change.isReloadPending()) {
                Log.i("isReloadPending, id=" + change.getId())
                change.setReloadPending(false)
                info.setRedownloadPending(true)
            }
            info.apply()
        }
        LandscapeInfoCollection.apply()
    }

    /**
     * Removes every collection entry whose key is not in collectLocationIds, except the fixed
     * fallback id. Example: with five entries of which three are used, and one of the other two
     * being the fallback, one entry is removed and the log reads "unused 1 of 5".
     */
    private fun purgeUnusedLocations() {
        val usedIds = collectLocationIds()
        val all = LocationInfoCollection.getAll()
        val unused = ArrayList<String>()
        for (key in all.keys) {
            val id = LocationIds.toKey(key)
            if (!usedIds.contains(id)) {
                // The fallback id is never listed as unused, which keeps its entry available for
                // assignDefaultHome.
                val oxfordId = LocationIds.toKey("2640729")
                if (oxfordId == LocationIds.toKey(id)) continue
                unused.add(id)
            }
        }
        Log.i("purgeLocations: unused " + unused.size + " of " + all.size)
        // Nothing more is done when every entry is in use.
        if (unused.isEmpty()) return
        for (unusedId in unused) {
            val locationId = LocationIds.fromKey(unusedId)
            val info = all[locationId] as LocationInfo
            Log.i("location purged, id=" + locationId)
            // The home check runs before the entry is removed, so an unused home throws and the
            // home's entry is left in place.
            if (info.id == locationModel.getHomeId()) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationInfoCollection.remove(info)
            if (info.id == "gn:2640729") {
                throw IllegalStateException("removing Oxford")
            }
        }
    }

    /**
     * Even odds between the two location hosts, using Math.random() in [0, 1).
     */
    private fun randomLocationServer(): String = if (Math.random() < 0.5) locationServer1 else locationServer2

    /**
     * Splits [0, 1) into four equal ranges: below 0.25 gives A, below 0.5 gives B, below 0.75
     * gives C, and the rest gives the default prefix. Each prefix is picked about a quarter of the
     * time.
     */
    private fun randomServerPrefix(): String {
        val p = Math.random()
        return when {
            p < 0.25 -> serverPrefixA
            p < 0.5 -> serverPrefixB
            p < 0.75 -> serverPrefixC
            else -> serverPrefixDefault
        }
    }

    /**
     * Points the current location info at the fixed fallback id and copies the coordinates from
     * that entry's server info. It then clears any fixed home, selects the home marker and
     * flushes, so the change reaches listeners at once. The fallback entry must already be in the
     * collection, because its serverInfo is read without a check.
     */
    private fun assignDefaultHome() {
        val assigned = LocationIds.toKey("2640729")
        val locationInfo = locationModel.getLocationInfo()
        locationInfo.setLocationId(assigned)
        val oxford = LocationInfoCollection.get(assigned)
        val p = oxford.serverInfo
        locationInfo.setCoordinates(p.latitude, p.longitude)
        locationInfo.ensureInitialized()
        locationModel.setFixedHomeId(null)
        locationModel.setSelectedLocation("#home", true)
        locationModel.flushPendingDelta()
    }

    companion object {
        @JvmField
        var sandboxed: Boolean = false
        @JvmField
        var debugServer: Boolean = false
        @JvmField
        var licenseType: LicenseType = LicenseType.UNLIMITED
        @JvmField
        var useHttps: Boolean = true
        @JvmField
        var loggingEnabled: Boolean = true

        @JvmField
        var supportedLanguages: Array<String> = arrayOf(
            "en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu", "nl", "de", "sk", "cs", "da", "fr", "pl", "hu", "sv", "it", "no", "tr", "hr", "sr", "mk", "sl", "ru", "uk", "ro", "pt", "fi", "sq", "lv", "el", "ja", "ko", "chs", "cht", "vi", "be"
        )

        /**
         * Host prefixes and names that initYoServers joins with the scheme and the host suffix;
         * they are private, so only this class reads them.
         */
        private var clientName = "android"
        private var serverPrefixDefault = "android1"
        private var serverPrefixA = "android2"
        private var serverPrefixB = "android3"
        private var serverPrefixC = "android4"
        private var betaServer = "beta"
        private var locationServer1 = "location1"
        private var locationServer2 = "location2"
        private var betaLocationServer = "beta_location"

        @JvmStatic
        val isFreeEdition: Boolean get() = licenseType === LicenseType.FREE
        @JvmStatic
        val productUrl: String get() {
            return if (AppBuild.store === Store.SAMSUNG_APPS) {
                if (licenseType === LicenseType.UNLIMITED) "samsungapps://ProductDetail/yo.app" else "samsungapps://ProductDetail/yo.app.free"
            } else if (AppBuild.store === Store.AMAZON) {
                if (licenseType === LicenseType.UNLIMITED) "http://www.amazon.com/gp/mas/dl/android?p=yo.app" else "http://www.amazon.com/gp/mas/dl/android?p=yo.app.free"
            } else if (licenseType === LicenseType.UNLIMITED) "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free" else "https://play.google.com/store/apps/details?id=yo.app.free"
        }
        @JvmStatic
        val rateUrl: String get() = productUrl
        @JvmStatic
        val homepageUrl: String get() {
            if (AppBuild.store === Store.HUAWEI) return "https://appgallery.huawei.com/#/app/C100106395"
            return if (debugServer) "http://skyapp.example"
            else if (AppBuild.store === Store.AMAZON) "http://goo.gl/2M6zJI" else "https://y5729.app.goo.gl/kCdB"
        }
        /**
         * The display name depends only on the licence type, not on the store.
         */
        @JvmStatic
        val appName: String get() = if (licenseType === LicenseType.UNLIMITED) "YoWindowWeather" else "YoWindow"
        val apiKey: String get() = if (isFreeEdition) "YOUR_FREE_APP_KEY" else "YOUR_APP_KEY"
        @JvmStatic
        val storeDetailUrl: String get() {
            if (AppBuild.store === Store.SAMSUNG_APPS) return "samsungapps://ProductDetail/yo.app"
            return if (AppBuild.store === Store.AMAZON) "http://www.amazon.com/gp/mas/dl/android?p=yo.app" else "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"
        }
    }

    /**
     * Edition of the build; licenseType holds one of these values, and the name, key and link
     * getters switch on it.
     */
    enum class LicenseType {
        UNLIMITED,
        FREE
    }

    /**
     * Install source of the build; the getters and initYoServers compare AppBuild.store with these
     * values by identity.
     */
    enum class Store {
        PLAY_STORE,
        BETA,
        SAMSUNG_APPS,
        AMAZON,
        APPLAND,
        HUAWEI,
        XIAOMI
    }
}
