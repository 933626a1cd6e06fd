package yo.lib.model;

import java.util.ArrayList;
import java.util.List;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * The landscapes the server added to a location that the user was not told about yet (marked when
 * the delta came for the home location).
 */
public final class LocationLandscapeUtil {
    private LocationLandscapeUtil() {
    }

    /**
     * Goes over every known landscape, not only this location's; returns an empty array when none
     * waits.
     */
    public static String[] findLandscapesToNotifyAbout(String locationId) {
        List<String> ids = new ArrayList<>();
        for (LandscapeInfo info : LandscapeInfoCollection.getAll().values()) {
            if (info.isNew() && !info.isNotified()) {
                ids.add(info.getId());
            }
        }
        return ids.toArray(new String[0]);
    }

    public static void markAllLandscapesNotified(String locationId) {
        // Marks exactly those the search returns, applying each, then applies the collection once
        // after the loop.
        for (String id : findLandscapesToNotifyAbout(locationId)) {
            LandscapeInfo info = LandscapeInfoCollection.get(id);
            info.setNotified(true);
            info.apply();
        }
        LandscapeInfoCollection.apply();
    }
}
