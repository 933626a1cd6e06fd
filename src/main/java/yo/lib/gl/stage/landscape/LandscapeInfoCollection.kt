package yo.lib.gl.stage.landscape

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * Every landscape the app knows, by id. apply() tells onChange that infos changed; initComplete()
 * marks the collection read from storage.
 */
object LandscapeInfoCollection {
    @JvmField
    val onChange = Signal<Event>()
    /**
     * Keeps ids in the order they were first put. getAll() hands out this map itself, so later
     * puts show through it.
     */
    private val items = LinkedHashMap<String, LandscapeInfo>()
    var isInitComplete = false
        private set

    @JvmStatic
    fun get(id: String?): LandscapeInfo? = if (id == null) null else items[id]

    /**
     * The info for an id, a new one put in the collection when it is not known.
     */
    @JvmStatic
    fun getOrCreate(id: String): LandscapeInfo = items.getOrPut(id) { LandscapeInfo(id) }

    @JvmStatic
    fun put(info: LandscapeInfo) {
        // An info with an id already known replaces the old one and keeps its place in the order.
        items[info.id] = info
    }

    @JvmStatic
    fun getAll(): Map<String, LandscapeInfo> = items

    @JvmStatic
    fun apply() {
        onChange.dispatch(Event.create())
    }

    fun initComplete() {
        isInitComplete = true
    }
}
