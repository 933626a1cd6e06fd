/*
 * Plain unit tests, run without Robolectric, for season translation between climates, SeasonMap
 * lookup across the year boundary, and ValueRange extremes and time shifts. Dates are UTC
 * midnights, and shifts are counted in TimeUtil.HOUR_MS.
 */
package yo.lib.mp.model.location.climate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.TimedValue;
import yo.lib.mp.model.location.refresh.ValueRange;

public class ClimateTest {
    private static long date(int month, int day) {
        return LocalDate.of(2024, month, day).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    @Test
    public void seasonsTranslateBetweenClimates() {
        // resolveSeason maps autumn to winter in one direction and winter to naked in the other,
        // and returns null where no mapping exists.
        assertEquals("winter", ClimateTransitions.resolveSeason("continental", "mediterranian", "autumn"));
        assertEquals("naked", ClimateTransitions.resolveSeason("mediterranian", "continental", "winter"));
        assertNull(ClimateTransitions.resolveSeason("mediterranian", "continental", "autumn"));
    }

    @Test
    public void seasonMapWrapsIntoTheNewYear() {
        SeasonMap map = new SeasonMap("02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter");
        // Early January lies before the first point, so the index wraps to the last entry,
        // 12.15:winter.
        assertEquals("winter", map.getSeasons().get(map.findIndex(date(1, 10))).getSeasonId());
        assertEquals("spring", map.getSeasons().get(map.findIndex(date(4, 1))).getSeasonId());
        SeasonPoint start = map.getPoint(map.findIndex(date(1, 10)), date(1, 10));
        assertEquals("12.15:winter", start.toString());
        // The wrapped point's time falls in the year before the queried date.
        assertEquals(2023, LocalDate.ofEpochDay(start.getTime() / TimeUtil.DAY_MS).getYear());
    }

    @Test
    public void rangeKeepsExtremesAndShiftsAnAliasOnce() {
        ValueRange range = new ValueRange(null, null);
        range.extend(1000, 5);
        // The NaN sample is ignored; min ends as 2 at time 3000 and max as 9 at time 4000.
        range.extend(2000, Float.NaN);
        range.extend(3000, 2);
        range.extend(4000, 9);
        assertEquals(3000, range.min.time);
        assertEquals(9, range.max.value, 0);
        TimedValue one = new TimedValue(0, 4);
        ValueRange alias = new ValueRange(one, one);
        // min and max are the same object, so a 2-hour shift moves it once, to 2 h, not twice to 4
        // h.
        alias.shiftTimes(2);
        assertSame(alias.min, alias.max);
        assertEquals(2 * TimeUtil.HOUR_MS, one.time);
    }

    @Test
    public void shiftMovesAMaxThatLiesOneShiftAfterTheMin() {
        ValueRange range = new ValueRange(null, null);
        range.extend(0, 2);
        range.extend(TimeUtil.HOUR_MS, 9);
        // After a one-hour shift, min sits at 1 h and max at 2 h, so a max lying exactly one shift
        // after the min is still moved.
        range.shiftTimes(1);
        assertEquals(TimeUtil.HOUR_MS, range.min.time);
        assertEquals(2 * TimeUtil.HOUR_MS, range.max.time);
    }
}
