/*
 * Checks MomentDay against a location whose weather and forecast have loaded from the local stub
 * server. It covers the season and sun and moon times for chosen days, weekends and moon phase,
 * and a forecast temperature range. Times are built as local wall-clock milliseconds, with the
 * local time encoded as if it were UTC. That is the form setLocalTime takes and the form
 * MomentDay's toString prints. The model helper waits until both data sets are present before it
 * builds the MomentModel.
 */
package yo.lib.model.location.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.domain.model.app.weather.ForecastInterval;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.astro.RiseSetTime;
import rs.lib.mp.time.TimeUtil;
import yo.lib.mp.model.location.Fixtures;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.refresh.ValueRange;

@RunWith(RobolectricTestRunner.class)
public class MomentDayTest {
    private static final long MINUTE = 60000L;

    /**
     * Wall-clock time read as UTC, so hour 12 gives that day's noon with no zone shift applied.
     */
    private static long local(int year, int month, int day, int hour) {
        return LocalDateTime.of(year, month, day, hour, 0).toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    /**
     * The location, once its weather has come from the stand-in server.
     */
    private static MomentModel model(String id) throws Exception {
        Fixtures.serve();
        Location location = new Location(new LocationManager());
        location.select(id);
        // Waits for both current weather and forecast intervals; without the forecast, the range
        // test would find an empty list.
        Fixtures.await(() -> location.data.weather.isAvailable() && !location.data.forecast.getIntervals().isEmpty());
        return new MomentModel(location);
    }

    private static void assertNear(long expected, long actual) {
        // Allows three minutes either way, and the failure message gives the signed gap in whole
        // minutes.
        assertTrue("off by " + (actual - expected) / MINUTE + " min", Math.abs(actual - expected) <= 3 * MINUTE);
    }

    @Test
    public void seasonSunAndMoonOfAKnownDay() throws Exception {
        Fixtures.london();
        MomentModel model = model("gn:2643743");
        MomentDay day = model.day;
        int[] changes = new int[1];
        // Counts the day's change events across the applies below.
        day.onChange.add(e -> changes[0]++);
        model.moment.setLocalTime(local(2024, 6, 21, 12));
        model.apply();
        assertEquals("summer", day.getSeasonId());
        // almanac, London 2024-06-21: sunrise 04:43, sunset 21:21 BST
        assertNear(local(2024, 6, 21, 3) + 43 * MINUTE, day.getSunRiseSetTime().rise);
        assertNear(local(2024, 6, 21, 20) + 21 * MINUTE, day.getSunRiseSetTime().set);

        model.moment.setLocalTime(local(2024, 6, 22, 12));
        model.apply();
        // Two applies moved the moment to two different days, and each produced one change event.
        assertEquals(2, changes[0]);
        assertTrue("a Saturday", day.isWeekend());

        // full moon 2024-01-25 17:54 GMT: growing that day, waning the next
        model.moment.setLocalTime(local(2024, 1, 25, 12));
        model.apply();
        assertTrue(day.isMoonGrowing());
        assertEquals("winter", day.getSeasonId());
        model.moment.setLocalTime(local(2024, 1, 26, 12));
        model.apply();
        assertFalse(day.isMoonGrowing());
        // a full moon rises about when the sun sets
        GeoLocationInfo london = Fixtures.london();
        // Both are computed for the same point, time and offset, so only the gap between moonrise
        // and sunset matters.
        RiseSetTime moon = new RiseSetTime(london.getGeoPoint(), local(2024, 1, 25, 12), 0, "moonRiseSet");
        RiseSetTime sun = new RiseSetTime(london.getGeoPoint(), local(2024, 1, 25, 12), 0, "sunRiseSet");
        assertTrue(Math.abs(moon.rise - sun.set) < 60 * MINUTE);
    }

    @Test
    public void moonTimesAreForTheLocalDayFarFromGreenwich() throws Exception {
        // A zone of 9:00 makes the local day start well before the GMT day, so early local hours
        // fall on the previous GMT date.
        Fixtures.city("gn:1850147", "Tokyo", 35.61, 139.58, "9:00", "1861060/1850144/1850147",
                "02.20:spring/03.20:summer/12.05:autumn/12.20:naked");
        MomentModel model = model("gn:1850147");
        // 05:00 in Tokyo on 21 June is 20:00 GMT on the 20th
        model.moment.setLocalTime(local(2024, 6, 21, 5));
        model.apply();
        // The moon times are read from the day's text form, which prints them as a date and time
        // separated by a space.
        Matcher moon = Pattern.compile("moonRiseSet: rise (.+), set (.+)").matcher(model.day.toString());
        assertTrue(model.day.toString(), moon.find());
        // almanac values (computed apart, with commons-suncalc), Tokyo 2024-06-21: moonset 03:06,
        // moonrise 18:37 JST (on the 20th: 02:23, 17:32)
        assertNear(local(2024, 6, 21, 18) + 37 * MINUTE, parse(moon.group(1)));
        assertNear(local(2024, 6, 21, 3) + 6 * MINUTE, parse(moon.group(2)));
    }

    private static long parse(String localTime) {
        // Puts the text in ISO form and reads it as UTC, matching local().
        return LocalDateTime.parse(localTime.replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    @Test
    public void temperatureRangeFromTheServersForecast() throws Exception {
        Fixtures.oxford();
        MomentModel model = model("gn:2640729");
        List<ForecastInterval> intervals = model.location.data.forecast.getIntervals();
        long start = intervals.get(0).getTime();
        ValueRange range = model.day.findForecastTemperatureRangeGmtForGmtRange(start, start + TimeUtil.DAY_MS);
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        // The first nine intervals are taken as those inside the day-long range from start, so
        // their extremes must equal the range's.
        for (ForecastInterval interval : intervals.subList(0, 9)) {
            min = Math.min(min, interval.getWeather().temperature.getValue());
            max = Math.max(max, interval.getWeather().temperature.getValue());
        }
        assertEquals(min, range.min.value, 0.01);
        assertEquals(max, range.max.value, 0.01);
        assertTrue(max > min);
    }
}
