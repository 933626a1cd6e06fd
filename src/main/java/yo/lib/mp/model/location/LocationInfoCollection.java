package yo.lib.mp.model.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * Every known location by id. Tells onAdd and onRemove with the location, and onChange with a
 * DeltaEvent whose delta is a Delta naming the changed locations.
 */
public final class LocationInfoCollection {
    public static final EventDispatcher<GeoLocationInfo> onAdd = new EventDispatcher<>();
    public static final EventDispatcher<GeoLocationInfo> onRemove = new EventDispatcher<>();
    public static final EventDispatcher<Event> onChange = new EventDispatcher<>();
    private static final LinkedHashMap<String, GeoLocationInfo> items = new LinkedHashMap<>();

    private LocationInfoCollection() {
    }

    /**
     * The location for an id, with or without the "gn:" prefix; null when it is not known.
     */
    public static GeoLocationInfo get(String id) {
        return id == null ? null : items.get(LocationIds.normalizeId(id));
    }

    public static GeoLocationInfo find(String id) {
        return get(id);
    }

    public static GeoLocationInfo getOrNull(String id) {
        return get(id);
    }

    /**
     * A location whose id is already known is not added again.
     */
    public static void add(GeoLocationInfo info) {
        if (items.putIfAbsent(info.getId(), info) != null) {
            return;
        }
        onAdd.dispatch(info);
    }

    public static void remove(GeoLocationInfo info) {
        if (items.remove(info.getId()) != null) {
            onRemove.dispatch(info);
        }
    }

    static void onInfoChange(GeoLocationInfo info) {
        Delta delta = new Delta(Collections.singletonList(new LocationDelta(info.getId())));
        onChange.dispatch(new DeltaEvent(Event.create(), delta));
    }

    /**
     * The locations one change event is about.
     */
    public static final class Delta {
        public final List<LocationDelta> items;

        public Delta(List<LocationDelta> items) {
            this.items = new ArrayList<>(items);
        }

        @Override
        public String toString() {
            return items.toString();
        }
    }
}
