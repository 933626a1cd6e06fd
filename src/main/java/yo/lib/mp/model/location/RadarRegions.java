/*
 * Keeps a fixed set of region ids that isSupported checks against; a null or unlisted id gives
 * false.
 */
package yo.lib.mp.model.location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The countries the radar shows (by GeoNames id): the United States, Japan, Australia and Europe.
 */
public final class RadarRegions {
    /**
     * The set is built once, when the class loads, and nothing here changes it. Ids match only as
     * exact strings, so any prefix or padding makes a lookup fail.
     */
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "6252001", "1861060", "2077456",
            "2782113", "2802361", "732800", "3202326", "146669", "3077311", "2623032", "453733", "660013",
            "3017382", "2921044", "390903", "719819", "2963597", "3175395", "458258", "597427", "2960313",
            "2562770", "2750405", "798544", "2264397", "798549", "3057568", "3190538", "2510769", "2661886",
            "2635167", "3144096", "2658434", "2629691"));

    private RadarRegions() {
    }

    public static boolean isSupported(String regionId) {
        return regionId != null && SUPPORTED.contains(regionId);
    }
}
