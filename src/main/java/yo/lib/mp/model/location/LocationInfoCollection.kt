package yo.lib.mp.model.location

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * Every known location by id. Tells onAdd and onRemove with the location, and onChange with a
 * DeltaEvent whose delta is a Delta naming the changed locations.
 */
object LocationInfoCollection {
    @JvmField
    val onAdd = EventDispatcher<GeoLocationInfo>()
    @JvmField
    val onRemove = EventDispatcher<GeoLocationInfo>()
    @JvmField
    val onChange = EventDispatcher<Event>()
    /**
     * Insertion order, so getAll lists the locations in the order they were added.
     */
    private val items = LinkedHashMap<String, GeoLocationInfo>()

    /**
     * The location for an id, with or without the "gn:" prefix; null when it is not known.
     */
    @JvmStatic
    fun find(id: String?): GeoLocationInfo? = if (id == null) null else items[LocationIds.normalizeId(id)]

    /**
     * Every location by id; the map is the collection's own.
     */
    @JvmStatic
    fun getAll(): Map<String, GeoLocationInfo> = items

    @JvmStatic
    fun getOrNull(id: String?): GeoLocationInfo? = find(id)

    /**
     * The location for an id; throws when it is not known.
     */
    @JvmStatic
    fun get(id: String?): GeoLocationInfo = find(id) ?: throw IllegalStateException("Location not found, id=$id")

    /**
     * A location whose id is already known is not added again.
     */
    @JvmStatic
    fun add(info: GeoLocationInfo) {
        // Keyed by info.id as given. An info whose id is already known is dropped, the first one
        // stays, and onAdd is not told.
        if (items.putIfAbsent(info.id, info) == null) {
            onAdd.dispatch(info)
        }
    }

    @JvmStatic
    fun remove(info: GeoLocationInfo) {
        // onRemove is told only when the id was there.
        if (items.remove(info.id) != null) {
            onRemove.dispatch(info)
        }
    }

    /**
     * A set, so an info marked twice is committed once, in the order it was first marked.
     */
    private val changed = LinkedHashSet<GeoLocationInfo>()

    @JvmStatic
    fun markChanged(info: GeoLocationInfo) {
        changed.add(info)
    }

    /**
     * Commits every location marked changed.
     */
    @JvmStatic
    fun applyAll() {
        // Copy and clear before committing, so a commit that marks an info again puts it into the
        // next applyAll instead of changing the set while it is being read.
        val infos = ArrayList(changed)
        changed.clear()
        infos.forEach { it.commit() }
    }

    @JvmStatic
    fun onInfoChange(info: GeoLocationInfo) {
        val delta = LocationDelta(info.id)
        // The landscape changes move into the delta and are cleared, so each is reported once.
        delta.changes.addAll(info.landscapeChanges)
        info.landscapeChanges.clear()
        onChange.dispatch(DeltaEvent(Event.create(), Delta(listOf(delta))))
    }

    /**
     * The locations one change event is about.
     */
    class Delta(items: List<LocationDelta>) {
        @JvmField
        val items: List<LocationDelta> = ArrayList(items)

        override fun toString(): String = items.toString()
    }
}
