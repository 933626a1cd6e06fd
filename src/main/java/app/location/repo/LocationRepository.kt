/*
 * Keeps the local location table in step with LocationInfoCollection. loadLocations synchronously
 * reads every stored record into the collection. startListening then subscribes to add, remove and
 * change events; these queue ids in writeIds or deleteIds and invalidate one action that leads to
 * validate. validate sends queued deletes to a background DeleteTask and queued writes to a
 * WriteTask. Only one write task exists at a time: ids queued while it runs are written by a
 * follow-up task chained from its finish listener. pendingTasks stays unfinished for the whole
 * chain, and onStartSignal announces each task.
 */
package app.location.repo

import app.db.LocationRecord
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.ErrorReporter
import lib.core.AppLog
import rs.lib.mp.Platform
import rs.lib.mp.Runnable
import rs.lib.mp.action.InvalidateAction
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.location.GeoLocationInfo
import yo.lib.mp.model.location.LocationIds
import yo.lib.mp.model.location.LocationInfoCollection

class LocationRepository {
    /**
     * Non-null exactly while a write chain runs; this is the guard against starting a second write
     * task.
     */
    private var writeTask: Task? = null

    /**
     * Shows if database is empty
     */
    var isEmpty: Boolean = false
        /**
         * Set only by loadLocations.
         */
        private set

    /**
     * Makes a second startListening call throw instead of registering the listeners twice.
     */
    private var listening = false

    /**
     * More checks
     */
    private var debugMode = false

    var pendingTasks = ManualTask()
        /**
         * Replaced for each chain, so a reference taken earlier may already be finished.
         */
        private set
    /**
     * Tells when a write task starts.
     */
    @JvmField
    val onStartSignal = Signal<TaskEvent>()

    /**
     * Ids are serialized when a task starts, not when queued, so several changes to one id before
     * a task starts cost one write.
     */
    private var writeIds: MutableList<String> = ArrayList()

    /**
     * Swapped out whole by flushDeletes, so a running DeleteTask keeps its own list.
     */
    private var deleteIds: MutableList<String> = ArrayList()

    private val validateRunnable = Runnable {
        validate()
    }

    /**
     * Every queued add, change or removal invalidates this action, which is what runs validate.
     */
    private val validateTask = InvalidateAction( validateRunnable,
        "LocationRepository.validate"
    )

    /**
     * Asserts the calling thread only when debug mode is on.
     */
    private fun  checkDebugState() {
        if (!this.debugMode) {
            return
        }
        Platform.getThreadController().checkThread()
    }

    private fun flushDeletes() {
        val deleteIds = this.deleteIds
        if (deleteIds.size == 0) return
        startDeleteTask(deleteIds)
        // The list is replaced rather than cleared because the task now holds the old one.
        this.deleteIds = ArrayList()
    }

    private fun startDeleteTask(locationIds: MutableList<String>) {
        checkDebugState()
        DeleteTask(locationIds).start()
    }

    private fun addLocation(geoLocationInfo: GeoLocationInfo) {
        checkDebugState()
        // Unlike markChanged, this appends without checking for an existing entry.
        writeIds.add(geoLocationInfo.id)
        validateTask.invalidate()
    }

    private fun updateLocation(geoLocationInfo: GeoLocationInfo) {
        checkDebugState()
        AppLog.log("LocationRepository", "onLocationInfoChanged: ${geoLocationInfo.id}")
        markChanged(geoLocationInfo.id)
    }

    private fun removeLocation(geoLocationInfo: GeoLocationInfo) {
        checkDebugState()
        AppLog.log("LocationRepository", "onLocationInfoRemoved: ${geoLocationInfo.id}")
        markRemoved(geoLocationInfo.id)
    }

    /**
     * A removal also drops any pending write for the id, so the next write batch does not
     * serialize it.
     */
    private fun markRemoved(id: String) {
        if (!deleteIds.contains(id)) {
            deleteIds.add(id)
        }
        if (writeIds.contains(id)) {
            writeIds.remove(id)
        }
        validateTask.invalidate()
    }

    private fun markChanged(id: String) {
        if (!writeIds.contains(id)) {
            writeIds.add(id)
        }
        validateTask.invalidate()
    }

    /**
     * Deletes are sent first, then writes; if a write task is already running, queued ids wait for
     * its finish listener.
     */
    private fun validate() {
        checkDebugState()
        flushDeletes()
        startWriteTask()
    }

    private fun startWriteTask() {
        if (this.writeTask != null) return
        // pendingTasks stays open from the first write until the chain of write tasks drains;
        // a finished task can't start again, so each chain gets a new one.
        this.pendingTasks = ManualTask().also { it.start() }
        // JSON is captured here on the calling thread, so the background task only works with
        // these parcels.
        val parcels = LocationParcel.fromIds(this.writeIds)
        // A fresh list means ids queued from now on go to the next task.
        this.writeIds = ArrayList()
        val task = WriteTask(parcels)
        task.name = "write locations"
        // The same listener removes itself on finish and attaches itself to each follow-up task.
        task.onFinishSignal.add(this.onLocationsChanged)
        this.writeTask = task
        onStartSignal.dispatch(TaskEvent("start", task))
        task.start()
    }

    /**
     * Runs on the WriteTask's worker thread and inserts the whole batch in one transaction.
     */
    fun writeParcels(parcels: List<LocationParcel>) {
        val store = LocationSessions.getInstance().getLocationQueries()
        store.transaction { parcels.forEach { parcel ->
            store.insert(parcel.id, parcel.json)
        } }
    }

    /**
     * Example: a task is writing A and B when C changes; on finish a task for [C] starts, and when
     * that finishes with nothing queued, writeTask is cleared and pendingTasks completes.
     */
    private val onLocationsChanged = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            checkDebugState()
            val writeTask = checkNotNull(this@LocationRepository.writeTask)
            writeTask.onFinishSignal.remove(this)
            if (this@LocationRepository.writeIds.size != 0) {
                AppLog.log("LocationRepository", "restarting write task ...")
                val parcels = LocationParcel.fromIds(this@LocationRepository.writeIds)
                this@LocationRepository.writeIds = ArrayList()
                val writeTask = WriteTask(parcels)
                writeTask.name = "write locations"
                writeTask.onFinishSignal.add(this)
                this@LocationRepository.writeTask = writeTask
                onStartSignal.dispatch(TaskEvent("start", writeTask))
                writeTask.start()
                return
            }
            this@LocationRepository.writeTask = null
            this@LocationRepository.pendingTasks.done()
        }
    }

    /**
     * Sync read operation
     */
    fun loadLocations() {
        // Must run on the thread the controller expects; the whole table is read in one query.
        Platform.getThreadController().checkThread()
        val store = LocationSessions.getInstance().getLocationQueries()
        val all = store.selectAll().executeAsList()

        isEmpty = all.isEmpty()

        // Indexing by id lets a location's city record be found among the loaded rows.
        val items = HashMap<String, LocationRecord>()
        for (item in all) {
            items[item.id] = item
        }

        val iterator = items.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val id = entry.key
            val dbItem = entry.value

            val info = GeoLocationInfo.fromJson(dbItem.json)
            val serverInfo = info.serverInfo
            // A location that refers to a city needs that city in the collection first. For
            // example, if item X's cityId normalizes to C and C is not yet loaded, items[C] is
            // parsed and added now; when the loop reaches C, the check below skips it.
            if (serverInfo.hasCityId()) {
                val cityId = LocationIds.normalizeId(serverInfo.cityId)
                if (LocationInfoCollection.getOrNull(cityId) == null) {
                    val cityItem = items[cityId]
                    if (cityItem == null) {
                        ErrorReporter.setExtra("id", id)
                        ErrorReporter.setExtra("cityId", cityId)
                        val exception = IllegalStateException("cityInfo missing")
                        ErrorReporter.report(exception)
                        // A missing city record is reported with both ids and loading stops, so
                        // unvisited rows and the built-in default are not added.
                        return
                    }
                    val cityInfo = GeoLocationInfo.fromJson(cityItem.json)
                    LocationInfoCollection.add(cityInfo)
                }
            }
            if (LocationInfoCollection.getOrNull(id) == null) {
                LocationInfoCollection.add(info)
            }
        }

        // If no stored record has this id, a built-in location is parsed from the inline JSON and
        // added; a parse failure throws.
        if (!items.containsKey("gn:2640729")) {
            val data = JsonHelper.parseElement("        {\n            \"landscape\": \"com.yowindow.village\",\n\t\t    \"server\": {\n                \"id\": \"gn:2640729\",\n                \"name\": \"Oxford\",\n                \"path\": \"2635167/6269131/2640729\",\n                \"latitude\": \"51.75\",\n                \"longitude\": \"-1.26\",\n                \"e_time_zone\": \"01:00\",\n                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n                \"icao\": \"EGTK\",\n                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n            }\n        }").jsonObject
            val defaultInfo = GeoLocationInfo(null)
            val success = defaultInfo.readJson(data)
            if (!success) {
                throw RuntimeException("oxford data are broken")
            }
            LocationInfoCollection.add(defaultInfo)
        }
    }

    fun setDebugMode(value: Boolean) {
        this.debugMode = value
    }

    /**
     * Add and remove events pass the info directly, while change events carry a delta whose item
     * ids are looked up in the collection and each queued for writing.
     */
    fun startListening() {
        if (this.listening) {
            throw IllegalStateException("Already listening to model")
        }
        LocationInfoCollection.onAdd.add(object : EventListener<GeoLocationInfo> {
            override fun onEvent(geoLocationInfo: GeoLocationInfo?) {
                addLocation(checkNotNull(geoLocationInfo))
            }
        })
        LocationInfoCollection.onRemove.add(object : EventListener<GeoLocationInfo> {
            override fun onEvent(geoLocationInfo: GeoLocationInfo?) {
                removeLocation(checkNotNull(geoLocationInfo))
            }
        })
        LocationInfoCollection.onChange.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                val delta = (e as DeltaEvent).delta
                        as LocationInfoCollection.Delta
                val it = delta.items.iterator()
                while (it.hasNext()) {
                    val info = LocationInfoCollection.get(it.next().id)
                    updateLocation(info)
                }
            }
        })
        this.listening = true
    }

    /**
     * Holds only ids, with no reference to the repository, and deletes them all in one transaction
     * on a worker thread.
     */
    private class DeleteTask(private val ids: List<String>) : ThreadTask<Any?>() {
        public override fun doRun() {
            AppLog.log("LocationRepository", "DeleteTask: run count " + this.ids.size)
            val store = LocationSessions.getInstance().getLocationQueries()
            store.transaction { ids.forEach { locationId ->
                store.delete(locationId)
            } }
            AppLog.log("LocationRepository", "DeleteTask: finished")
        }
    }

    /**
     * Declared inner because it calls the repository's writeParcels.
     */
    private inner class WriteTask(private val parcels: List<LocationParcel>) : ThreadTask<Any?>() {
        public override fun doRun() {
            AppLog.log("LocationRepository", "LocationRepository.WriteTask() start, count=" + parcels.size)
            writeParcels(parcels)
        }
    }



    data class LocationParcel(val id: String, val json: String) {
        companion object {
            /**
             * Each id must be present in LocationInfoCollection, since get is used for the lookup;
             * the result keeps the order of ids.
             */
            fun fromIds(ids: MutableList<String>): MutableList<LocationParcel> {
                val list = ArrayList<LocationParcel>()
                val iterator = ids.iterator()
                while (iterator.hasNext()) {
                    val id = iterator.next()
                    val info = LocationInfoCollection.get(id)
                    list.add(LocationParcel(id, info.toJsonString()))
                }
                return list
            }
        }
    }


}
