package yo.lib.mp.model.location.climate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import rs.lib.mp.time.TimeUtil;

/**
 * The seasons of a place through the year, from the server's text such as
 * "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter": each season
 * starts on its month.day and lasts until the next one, the last one into the new year.
 */
public final class SeasonMap {
    public static final String DEFAULT_ID = "summer";
    /**
     * The season with snow on the ground.
     */
    public static final String SNOW_ID = "winter";
    /**
     * Winter without snow.
     */
    public static final String FALLBACK_ID = "naked";
    private final ArrayList<SeasonPoint> seasons = new ArrayList<>();

    public SeasonMap(String text) {
        // Each item is "MM.DD:id", split on '.' and ':'. Empty or malformed text throws while
        // parsing.
        for (String item : text.split("/")) {
            String[] parts = item.split("[.:]");
            // Calendar months start at 0, hence the -1. 2000 is a leap year, so "02.29" is
            // accepted.
            seasons.add(new SeasonPoint(date(2000, Integer.parseInt(parts[0]) - 1, Integer.parseInt(parts[1])), parts[2]));
        }
    }

    private static long date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Cleared so the hour, minute, second and millisecond are zero, not the current time.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    private static int monthDay(long time) {
        // Month times 100 plus day, so any day of a month sorts after every day of the month
        // before.
        return TimeUtil.getMonth(time) * 100 + TimeUtil.getDay(time);
    }

    public List<SeasonPoint> getSeasons() {
        return seasons;
    }

    /**
     * The season a local time falls in.
     */
    public int findIndex(long time) {
        int md = monthDay(time);
        // A time before the first start falls in the last season, carried over from the year
        // before. With the sample text, Jan 10 is "winter" and Mar 1 is "naked".
        int index = seasons.size() - 1;
        // Assumes the seasons are in date order: the last start not after the time wins.
        for (int i = 0; i < seasons.size(); i++) {
            if (monthDay(seasons.get(i).getTime()) <= md) {
                index = i;
            }
        }
        return index;
    }

    /**
     * The start of season index as a date in the year the local time falls in that season.
     */
    public SeasonPoint getPoint(int index, long time) {
        SeasonPoint point = seasons.get(index);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        // A season starting later in the year than the time began last year: Jan 10 in winter
        // gives Dec 15 of the year before.
        if (monthDay(point.getTime()) > monthDay(time)) {
            year--;
        }
        return new SeasonPoint(date(year, TimeUtil.getMonth(point.getTime()), TimeUtil.getDay(point.getTime())), point.getSeasonId());
    }

    @Override
    public String toString() {
        return seasons.toString();
    }
}
