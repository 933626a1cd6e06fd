/*
 * Builds the climate transition table that ClimateTransitions loads lazily. The outer key is the
 * source climate, the middle key the target climate, and the inner map turns a season id into the
 * season to use there. As a zero-argument Kotlin function object, it is the initializer passed to
 * LazyKt.lazy.
 */
package yo.lib.mp.model.location.climate;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TransitionsFactory extends Lambda<HashMap<String, HashMap<String, HashMap<String, String>>>>
        implements Function0<HashMap<String, HashMap<String, HashMap<String, String>>>> {
    public static final TransitionsFactory INSTANCE = new TransitionsFactory();

    TransitionsFactory() {
        super(0);
    }

    @Override
    public final HashMap<String, HashMap<String, HashMap<String, String>>> invoke() {
        HashMap map = new HashMap();

        Map continentalMap;
        continentalMap = new HashMap();
        map.put("continental", continentalMap);
        Map mediterraneanMap;
        mediterraneanMap = new HashMap();
        // Continental to mediterranian: autumn and naked both become winter, and the other seasons
        // keep their id.
        continentalMap.put("mediterranian", mediterraneanMap);
        mediterraneanMap.put("winter", "winter");
        mediterraneanMap.put("spring", "spring");
        mediterraneanMap.put("summer", "summer");
        mediterraneanMap.put("autumn", "winter");
        mediterraneanMap.put("naked", "winter");

        // Both local variables are reused with swapped roles: mediterraneanMap now holds the
        // mediterranian source entry and continentalMap holds its continental target.
        mediterraneanMap = new HashMap();
        map.put("mediterranian", mediterraneanMap);
        continentalMap = new HashMap();
        mediterraneanMap.put("continental", continentalMap);
        // This direction has no autumn or naked entry, so resolveSeason returns null for them.
        continentalMap.put("winter", "naked");
        continentalMap.put("spring", "spring");
        continentalMap.put("summer", "summer");
        return map;
    }
}
