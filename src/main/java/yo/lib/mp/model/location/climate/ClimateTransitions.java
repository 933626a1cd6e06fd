/*
 * Looks up how a season id maps when a location moves from one climate to another. It uses a
 * nested table keyed by source climate, then target climate, then season id. TransitionsFactory
 * builds that table lazily on first use, and the climate name fields hold the keys it uses.
 */
package yo.lib.mp.model.location.climate;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ClimateTransitions {
    public static final ClimateTransitions INSTANCE = new ClimateTransitions();
    public static String defaultClimate = "continental";
    public static String mediterraneanClimate = "mediterranian";
    /**
     * Built once, on the first call to transitions(), by TransitionsFactory.invoke.
     */
    private static final Lazy<HashMap<String, HashMap<String, HashMap<String, String>>>> transitions =
            LazyKt.lazy(TransitionsFactory.INSTANCE);
    private static String continentalClimate = "continental";

    private ClimateTransitions() {
    }

    private final HashMap<String, HashMap<String, HashMap<String, String>>> transitions() {
        return transitions.getValue();
    }

    public static final String resolveSeason(String fromClimate, String toClimate, String seasonId) {
        // Throws if there is no entry for the "from" climate
        HashMap<String, HashMap<String, String>> from = INSTANCE.transitions().get(fromClimate);
        HashMap<String, String> map = from.get(toClimate);
        // An unknown target climate fails here with a message naming all three inputs; for
        // example, continental to continental has no entry.
        if (map == null) {
            throw new RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate="
                    + toClimate + ", seasonId=" + seasonId);
        }
        // Returns null when the season id has no entry: mediterranian to continental with autumn
        // gives null, while continental to mediterranian with autumn gives winter.
        return map.get(seasonId);
    }
}
