/*
 * Normalizes the station ids of stored locations whose current weather provider is "aeris". A
 * "pws:" prefix is stripped, and "PWS_" is prepended unless the id then starts with "PWS_" or
 * "MID_". Each location with a station is applied, the collection and location manager are saved,
 * and a preference flag records the migration so MigrationTaskFactory will not queue it again.
 * Everything runs synchronously before done().
 */
package yo.host.migration;

import java.util.Map;

import kotlin.text.StringsKt;

import lib.core.AppLog;

import rs.lib.mp.task.Task;

import yo.host.AppHost;
import yo.host.startup.prefs.Prefs;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.StationInfo;

public final class FixAerisStationPrefixesTask extends Task {
    @Override
    protected void doStart() {
        AppLog.log("FixAerisStationPrefixesTask.doStart()");

        AppHost host = AppHost.getInstance();
        LocationManager locationManager = host.getModel().getLocationManager();
        for (Map.Entry<String, GeoLocationInfo> entry : LocationInfoCollection.getAll().entrySet()) {
            GeoLocationInfo locationInfo = entry.getValue();

            StationInfo station = locationInfo.getStationInfo();
            // Locations without a station are skipped; every other location is applied below, even
            // if unchanged or not aeris.
            if (station == null) {
                continue;
            }
            String currentProvider = locationInfo.getProviderId("current");
            AppLog.info("station, id=" + station.getId() + ", location=" + locationInfo.getName() + ", provider=" + currentProvider);
            if ("aeris".equals(currentProvider)) {
                String stationId = station.getId();
                boolean resave = false;
                // Case-sensitive prefix test. For example, "pws:KNYC1" becomes "KNYC1" here and
                // "PWS_KNYC1" below, while "pws:MID_7" becomes "MID_7" and stays.
                if (stationId != null && StringsKt.startsWith(stationId, "pws:", false)) {
                    AppLog.info("aeris \"pws:\" prefix stripped.");
                    stationId = stationId.substring(4);
                    resave = true;
                }
                if (stationId != null) {
                    // indexOf equal to 0 acts as a case-sensitive starts-with test; the empty
                    // branches keep ids that already carry a known prefix.
                    if (StringsKt.indexOf(stationId, "PWS_", 0, false) == 0) {
                    } else if ((StringsKt.indexOf(stationId, "MID_", 0, false) == 0)) {
                    } else {
                        AppLog.info("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id");
                        stationId = "PWS_" + stationId;
                        resave = true;
                    }
                }
                if (resave) {
                    AppLog.info("updating StationInfo.id with id=" + stationId);
                    station.setId(stationId);
                }
            }
            locationInfo.apply();
        }
        LocationInfoCollection.applyAll();

        locationManager.apply();

        // MigrationTaskFactory reads this key, so the two names must match.
        Prefs.setBoolean("fix_aeris_station_prefixes_migrated_2", true);

        done();

    }
}
