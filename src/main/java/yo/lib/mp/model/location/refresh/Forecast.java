package yo.lib.mp.model.location.refresh;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import mobile.domain.model.app.weather.ForecastInterval;
import mobile.domain.model.app.weather.Weather;
import rs.lib.mp.json.JsonHelper;
import yo.lib.mp.model.weather.cache.WeatherRecord;

/**
 * A location's forecast: intervals in time order, from its last forecast record. The last
 * interval is as long as the one before it.
 */
public final class Forecast {
    private final ArrayList<ForecastInterval> intervals = new ArrayList<>();
    /**
     * Each interval's "precipitation_chance", a fraction; NaN where it gives none.
     */
    private final ArrayList<Float> chances = new ArrayList<>();

    public List<ForecastInterval> getIntervals() {
        return intervals;
    }

    /**
     * The interval a GMT time falls in, or -1 outside the forecast.
     */
    public int findIndex(long gmt) {
        // A linear scan over intervals in time order; a time before the first interval gives -1.
        int n = intervals.size();
        for (int i = 0; i < n; i++) {
            ForecastInterval interval = intervals.get(i);
            // The end is the next interval's start. The last interval is as long as the one
            // before: starts 1000 and 4000 end at 7000. A lone interval covers only its first
            // millisecond.
            long end = interval.next != null ? interval.next.getTime()
                    : i > 0 ? 2 * interval.getTime() - intervals.get(i - 1).getTime() : interval.getTime() + 1;
            // Start inclusive and end exclusive, so a time on a boundary belongs to the later
            // interval.
            if (gmt >= interval.getTime() && gmt < end) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The chance that something falls in the interval of a GMT time; NaN when unknown.
     */
    public float getPrecipitationChance(long gmt) {
        int index = findIndex(gmt);
        // A found interval may still give NaN when its JSON had no chance.
        return index == -1 ? Float.NaN : chances.get(index);
    }

    /**
     * The interval the time falls in, null when none does.
     */
    public ForecastInterval findIntervalForTime(long gmt) {
        int index = findIndex(gmt);
        return index < 0 ? null : intervals.get(index);
    }

    public void setRecord(WeatherRecord record) {
        JsonArray list = record == null ? null : JsonHelper.getJsonArray(record.getJson(), "intervals");
        // A record that is null or has no "intervals" keeps the old forecast instead of clearing
        // it.
        if (list == null) {
            return;
        }
        // Both lists are cleared and filled together, so the same index names the interval and its
        // chance.
        intervals.clear();
        chances.clear();
        ForecastInterval last = null;
        for (JsonElement element : list) {
            Weather weather = new Weather();
            weather.readJson(JsonElementKt.getJsonObject(element));
            ForecastInterval interval = new ForecastInterval(weather.timestamp.gmt, weather);
            if (last != null) {
                // Linking each interval to the next gives findIndex the end of every interval but
                // the last.
                last.next = interval;
            }
            intervals.add(interval);
            chances.add(JsonHelper.getFloatOr(element, "precipitation_chance", Float.NaN));
            last = interval;
        }
    }
}
