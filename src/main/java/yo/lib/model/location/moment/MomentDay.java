/*
 * Derives per-day data for the location's current moment: the date, week day, season id,
 * temperature range, sun and moon rise/set times and moon phase. Most values are computed lazily
 * on first access and cached in underscore fields. validate() clears these caches, and apply()
 * runs it only while the object is marked invalid. Once setEnabled(true) subscribes to location
 * and date-change events, those events call invalidate(), which marks the moment invalid and flags
 * the day in the model's delta. The season id combines the location's season map with observed
 * snow, forecast snow and the day's temperature range.
 */
package yo.lib.model.location.moment;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import mobile.domain.model.app.weather.ForecastInterval;
import app.res.weather.measure.Measurement;

import lib.core.AppLog;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.astro.MoonCalculator;
import rs.lib.mp.astro.MoonPhase;
import rs.lib.mp.astro.RiseSetTime;
import rs.lib.mp.time.DateChangeMonitor;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.TimedValue;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.text.Indenter;

import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.climate.SeasonMap;
import yo.lib.mp.model.location.climate.SeasonPoint;
import yo.lib.mp.model.location.refresh.Forecast;
import yo.lib.mp.model.location.refresh.ValueRange;
import yo.lib.mp.model.location.refresh.WeatherRefresh;

public final class MomentDay {
    public static final Companion Companion = new Companion(null);
    /**
     * Returned by findSeasonId when the location has no info.
     */
    private static final String DEFAULT_SEASON_ID = SeasonMap.DEFAULT_ID;
    private boolean _isMoonGrowing;
    private RiseSetTime _moonRiseSetTime;
    private String _seasonId;
    private RiseSetTime _sunHumanDarkTime;
    private RiseSetTime _sunRiseSetTime;
    private ValueRange _temperatureRange;
    /**
     * Local-time millis within the current day; 0 means unset, as dispose() writes it and
     * findTemperatureRange rejects it.
     */
    private long date;
    private DateChangeMonitor dateChangeMonitor;
    private String debugSeasonId;
    private boolean isDisposed;
    private boolean isEnabled;
    /**
     * Kept apart from _temperatureRange so that a null result is cached too and not recomputed
     * until validate() resets it.
     */
    private boolean isTemperatureRangeValid;
    private boolean isValid;
    /**
     * NaN marks the phase as stale; validate() resets it and isMoonGrowing() recomputes on demand.
     */
    private double moonPhase;
    private final MomentModel momentModel;
    public EventDispatcher<Event> onChange = new EventDispatcher<>();
    /**
     * Held in fields so setEnabled(false) can remove the same listener instances it added.
     */
    private final EventListener<Event> onLocationChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            MomentDay.this.invalidate();
        }
    };
    private final EventListener<Object> onDateChange = new EventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            MomentDay.this.invalidate();
        }
    };
    private int weekDay;

    public MomentDay(MomentModel momentModel) {
        Intrinsics.checkNotNullParameter(momentModel, "momentModel");
        this.momentModel = momentModel;
    }

    /**
     * Returns the observed snow level only when current weather is available and millis falls on
     * today's local day, else NaN. In findSeasonId a NaN fails both the "> 0" and "== 0" tests, so
     * the decision passes to the temperature checks.
     */
    private final float findDateSnowLevel(long millis) {
        GeoLocationInfo info = getLocation().getInfo();
        if (info != null) {
            float timeZone = info.getTimeZoneOffset();
            long localNow = TimeUtil.getLocalNow(timeZone);
            return (!getLocation().data.weather.isAvailable() || TimeUtil.dayOf(localNow) != TimeUtil.dayOf(millis)) ? Float.NaN : getLocation().data.weather.snapshot.conditions.condition.snow.level;
        }
        throw new IllegalStateException("Required value was null.");
    }

    /**
     * Interpolates linearly between this interval and the next one. For example, start 12:00 at
     * 10°, next 15:00 at 16°, gmt 13:00 gives f = 1/3 and 12°. With no next interval the start
     * temperature is returned, and a null start gives NaN.
     */
    private final float findForecastTemperatureAt(long gmt, ForecastInterval start) {
        if (start == null) {
            return Float.NaN;
        }
        ForecastInterval end = start.next;
        if (end != null) {
            long gmt3 = start.getTime();
            long gmt4 = end.getTime();
            float f = ((float) (gmt - gmt3)) / ((float) (gmt4 - gmt3));
            // A gmt outside the pair is clamped to the nearer end and logged, not extrapolated.
            if (f < 0.0f) {
                f = 0.0f;
                AppLog.error(new IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"));
            } else if (f > 1.0f) {
                f = 1.0f;
                AppLog.error(new IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"));
            }
            return interpolateNumber(start.getWeather().temperature, end.getWeather().temperature, f);
        }
        return start.getWeather().temperature.getValue();
    }

    /**
     * Checks in order: missing info gives the default, then the location override, then an empty
     * map gives the default with a report. Observed snow above zero then forces the snow id. A
     * snow season may be replaced, and after that the day's temperature range and forecast snow
     * can turn any season into snow.
     */
    private final String findSeasonId(long millis) {
        Location location = this.momentModel.location;
        boolean isForcedSeason = false;
        ValueRange temperatureRange = getTemperatureRange();
        GeoLocationInfo info = getLocation().getInfo();
        if (info == null) {
            return DEFAULT_SEASON_ID;
        }
        String override = location.getSeasonIdOverride();
        if (override != null) {
            return override;
        }
        SeasonMap seasonMap = info.getSeasonMap();
        if (seasonMap != null) {
            List<SeasonPoint> seq = seasonMap.getSeasons();
            if (seq.size() == 0) {
                ErrorReporter.report(new RuntimeException("seq.size()=0, seasonMap=" + seasonMap));
                return SeasonMap.DEFAULT_ID;
            }
            int index = seasonMap.findIndex(millis);
            String seasonId = seq.get(index).getSeasonId();
            float snowLevel = findDateSnowLevel(millis);
            if (snowLevel > 0.0f) {
                return SeasonMap.SNOW_ID;
            }
            // A snow season is replaced when there is no snow on the ground or the day is warm
            if (Intrinsics.areEqual(SeasonMap.SNOW_ID, seasonId)) {
                // Zero snow on the ground forces a change; a NaN level forces one only when the
                // day's maximum reaches 5°.
                if (snowLevel == 0.0f) {
                    isForcedSeason = true;
                } else if (temperatureRange != null) {
                    TimedValue max = temperatureRange.max;
                    if (max == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    isForcedSeason = max.value >= 5.0f;
                }
            }
            if (isForcedSeason) {
                // Takes the map's point for this index and time as the replacement; if that point
                // is also snow, the fallback id is used instead.
                SeasonPoint point = seasonMap.getPoint(index, millis);
                if (point != null) {
                    return Intrinsics.areEqual(SeasonMap.SNOW_ID, point.getSeasonId()) ? SeasonMap.FALLBACK_ID : point.getSeasonId();
                }
                throw new IllegalStateException("Required value was null.");
            } else if (temperatureRange == null) {
                return seasonId;
            } else {
                TimedValue maxValue = temperatureRange.max;
                if (maxValue == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                float max = maxValue.value;
                // Max <= -5 gives snow outright. Max in (-5, -2] gives snow if forecast snow
                // exists. A warmer max needs min < -5 and forecast snow. For example, max 0 and
                // min -6 passes the min check and then depends on findSkySnow(); max 0 and min -3
                // keeps the map's season.
                if (!(max <= -5.0f)) {
                    if (!(max <= -2.0f)) {
                        TimedValue minValue = temperatureRange.min;
                        if (minValue == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        if (!(minValue.value < -5.0f)) {
                            return seasonId;
                        }
                    }
                    if (!findSkySnow()) {
                        return seasonId;
                    }
                }
                return SeasonMap.SNOW_ID;
            }
        } else {
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * True if the day is today and the current condition is snow. Otherwise it scans the forecast
     * intervals from the one containing local midnight (as GMT) up to, but not including, the one
     * containing midnight plus 24 hours. It returns false when either index is -1 or the range is
     * empty.
     */
    private final boolean findSkySnow() {
        GeoLocationInfo info = getLocation().getInfo();
        if (info != null) {
            float timeZone = info.getTimeZoneOffset();
            Forecast forecast = getLocation().data.forecast;
            boolean isNow = TimeUtil.diff(TimeUtil.getLocalNow(timeZone), this.date) == 0;
            if (isNow) {
                if (getLocation().data.weather.isAvailable() && getLocation().data.weather.snapshot.conditions.condition.isSnow()) {
                    return true;
                }
            }
            long dayStartGmt = TimeUtil.toGmt(TimeUtil.setHour(this.date, 0.0f), timeZone);
            int dayStartIndex = forecast.findIndex(dayStartGmt);
            int nextDayStartIndex = forecast.findIndex(86400000L + dayStartGmt);
            if (dayStartIndex == -1 || nextDayStartIndex == -1) {
                return false;
            }
            List<ForecastInterval> intervals = forecast.getIntervals();
            if (dayStartIndex >= nextDayStartIndex) {
                return false;
            }
            while (true) {
                int i = dayStartIndex;
                dayStartIndex++;
                if (intervals.get(i).getWeather().conditions.condition.isSnow()) {
                    return true;
                }
                if (dayStartIndex >= nextDayStartIndex) {
                    return false;
                }
            }
        } else {
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * For today with a non-empty forecast, the range starts at the interval after the one holding
     * now, so past hours are skipped. Otherwise it starts at local midnight. The current snapshot,
     * if it falls on the same local day, is then added to the range.
     */
    private final ValueRange findTemperatureRange(long dayMillis) {
        if (dayMillis == 0L) {
            throw new IllegalStateException("date is NaN");
        }
        GeoLocationInfo info = getLocation().getInfo();
        if (info == null) {
            ErrorReporter.warn("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" + getLocation().getId());
            return null;
        }
        float timeZone = info.getTimeZoneOffset();
        long gmtNow = TimeUtil.now();
        Forecast forecast = getLocation().data.forecast;
        List<ForecastInterval> forecastIntervals = forecast.getIntervals();
        boolean isNow = TimeUtil.diff(TimeUtil.getLocalNow(timeZone), dayMillis) == 0;
        long gmtStart;
        if (!isNow || forecastIntervals.isEmpty()) {
            gmtStart = TimeUtil.toGmt(TimeUtil.setHour(dayMillis, 0.0f), timeZone);
        } else {
            int indexStart = forecast.findIndex(gmtNow) + 1;
            // Happens when now lies in the last interval, leaving no later interval to start from.
            if (indexStart >= forecastIntervals.size()) {
                ErrorReporter.warn("indexStart is out of bounds, indexStart=" + indexStart + ", forecastIntervals.size()=" + forecastIntervals.size() + ", gmtNow=" + gmtNow);
                return null;
            }
            gmtStart = forecastIntervals.get(indexStart).getTime();
        }
        ValueRange forecastRange = null;
        // Uses the forecast only if the start, moved by the zone offset in hours, still falls
        // before the day's end. The end is 23.983334 h, that is 23:59.
        if (gmtStart + (long) (3600000L * timeZone) <= 86400000L + dayMillis) {
            forecastRange = findForecastTemperatureRangeGmtForGmtRange(gmtStart, TimeUtil.toGmt(TimeUtil.setHour(dayMillis, 23.983334f), timeZone));
            if (forecastRange != null) {
                // The forecast range is shifted by the zone offset because the snapshot below is
                // added with local time.
                forecastRange.shiftTimes(timeZone);
            }
        }
        WeatherRefresh weather = getLocation().data.weather;
        if (!weather.isAvailable()) {
            return forecastRange;
        }
        long gmt = weather.snapshot.timestamp.gmt;
        if (!TimeUtil.isNaN(gmt)) {
            long local = TimeUtil.toLocal(gmt, timeZone);
            if (TimeUtil.diff(local, dayMillis) != 0) {
                return forecastRange;
            }
            float temperature = weather.snapshot.temperature.getValue();
            // With no forecast range, the snapshot alone forms a one-point range where min and max
            // are the same value.
            if (forecastRange == null) {
                TimedValue snapshotTimedValue = new TimedValue(local, temperature);
                forecastRange = new ValueRange(snapshotTimedValue, snapshotTimedValue);
            } else {
                forecastRange.extend(local, temperature);
            }
            return forecastRange;
        }
        throw new IllegalStateException("currentWeatherGmt is NaN");
    }

    private final Location getLocation() {
        return this.momentModel.location;
    }

    private final Moment getMoment() {
        return this.momentModel.getMoment();
    }

    /**
     * Cached until validate() clears it; the local date is converted to GMT with the location's
     * offset.
     */
    private final RiseSetTime getMoonRiseSetTime() {
        GeoLocationInfo info = getLocation().getInfo();
        if (info == null) {
            return null;
        }
        if (this._moonRiseSetTime == null) {
            this._moonRiseSetTime = new RiseSetTime(info.getGeoPoint(), TimeUtil.toGmt(this.date, info.getTimeZoneOffset()), info.getTimeZoneOffset(), "moonRiseSet");
        }
        return this._moonRiseSetTime;
    }

    private final ValueRange getTemperatureRange() {
        if (!this.isTemperatureRangeValid) {
            // The flag is set before computing, so a null result is not retried on every call.
            this.isTemperatureRangeValid = true;
            this._temperatureRange = findTemperatureRange(this.date);
        }
        return this._temperatureRange;
    }

    /**
     * For example, a = 10, b = 16 and t = 0.5 gives 13. A NaN at either end gives NaN instead of a
     * partly valid number.
     */
    private final float interpolateNumber(Measurement a, Measurement b, float t) {
        float aN = a.getValue();
        float bN = b.getValue();
        if (Float.isNaN(aN) || Float.isNaN(bN)) {
            return Float.NaN;
        }
        return aN + (t * (bN - aN));
    }

    /**
     * Computes for the start of the local day, converted to GMT. Without location info moonPhase
     * stays NaN, so every isMoonGrowing() call retries and returns the last flag.
     */
    private final void updateMoonPhase() {
        GeoLocationInfo info = getLocation().getInfo();
        if (info != null) {
            long dayMillis = TimeUtil.dayOf(this.date);
            float locationTimeZone = info.getTimeZoneOffset();
            long dayUtcMillis = TimeUtil.toGmt(dayMillis, locationTimeZone);
            MoonCalculator moonCalculator = getLocation().getMoonCalculator();
            moonCalculator.setTime(dayUtcMillis);
            MoonPhase phase = moonCalculator.getPhase(info.getGeoPoint());
            this.moonPhase = phase.phase;
            this._isMoonGrowing = phase.growing;
        }
    }

    private final void validate() {
        // Caches are cleared before the info check, so nothing computed for an earlier day
        // survives even when info is missing.
        this.isTemperatureRangeValid = false;
        this._seasonId = null;
        this._sunRiseSetTime = null;
        this._sunHumanDarkTime = null;
        this._moonRiseSetTime = null;
        this.moonPhase = Double.NaN;
        if (getLocation().getInfo() == null) {
            return;
        }
        long time = getMoment().getTime();
        // date is replaced only when the day differs, so a time change within the same day keeps
        // the earlier millis.
        boolean isDateChanged = TimeUtil.diff(this.date, time) != 0;
        if (isDateChanged) {
            this.date = time;
        }
        if (time == 0) {
            ErrorReporter.setExtra("moment", "" + getMoment().toString());
            AppLog.error(new IllegalStateException("date is NaN"));
        } else {
            this.weekDay = TimeUtil.getWeekDay(time);
        }
        // Dispatched last, so listeners see the new weekDay.
        if (isDateChanged) {
            this.onChange.dispatch(null);
        }
    }

    public final void apply() {
        if (!this.isValid) {
            validate();
            this.isValid = true;
        }
    }

    /**
     * setEnabled(false) unsubscribes both listeners before the monitor is disposed; date 0 then
     * marks the day as unset.
     */
    public final void dispose() {
        this.isDisposed = true;
        setEnabled(false);
        DateChangeMonitor m = this.dateChangeMonitor;
        if (m != null) {
            m.dispose();
        }
        this.date = 0;
    }

    /**
     * Builds the min and max of the forecast temperatures over a GMT span. The endpoints are
     * interpolated, and each interval start in between is added. For example, with intervals at 0,
     * 3, 6 and 9 h and a span of 1 to 7 h, it adds interpolated values at 1 h and 7 h plus the
     * values at 3 h and 6 h. If the start is not found the scan begins at index 0; if the end is
     * not found it runs to the last interval.
     */
    public final ValueRange findForecastTemperatureRangeGmtForGmtRange(long gmtStart, long gmtEnd) {
        ValueRange range = new ValueRange((TimedValue) null, (TimedValue) null);
        Forecast forecast = getLocation().data.forecast;
        List<ForecastInterval> sequence = forecast.getIntervals();
        int indexStart = forecast.findIndex(gmtStart);
        int indexEnd = forecast.findIndex(gmtEnd);
        if (indexStart == -1 && indexEnd == -1) {
            return null;
        }
        int startMax = 0;
        if (indexStart != -1) {
            ForecastInterval forecastInterval = sequence.get(indexStart);
            float temperature = findForecastTemperatureAt(gmtStart, forecastInterval);
            range.extend(gmtStart, temperature);
            startMax = indexStart + 1;
            // When the start is the last interval, only that start point is returned and the end
            // is never added.
            if (startMax == sequence.size()) {
                return range;
            }
        }
        if (indexEnd == -1) {
            indexEnd = sequence.size() - 1;
        } else {
            ForecastInterval forecastInterval2 = sequence.get(indexEnd);
            float temperature2 = findForecastTemperatureAt(gmtEnd, forecastInterval2);
            range.extend(gmtEnd, temperature2);
        }
        if (startMax <= indexEnd) {
            while (true) {
                int i = startMax;
                startMax++;
                ForecastInterval forecastInterval3 = sequence.get(i);
                float temperature3 = forecastInterval3.getWeather().temperature.getValue();
                range.extend(forecastInterval3.getTime(), temperature3);
                if (startMax > indexEnd) {
                    break;
                }
            }
        }
        // Null when no extend call set both min and max.
        if (range.min != null && range.max != null) {
            return range;
        }
        ErrorReporter.warn("range.min or range.max is null, range=" + range);
        return null;
    }

    public final long getDate() {
        return this.date;
    }

    /**
     * A debug id takes priority over the cached value. The cache is filled lazily, and an unset
     * date throws after error extras record the enabled and disposed state.
     */
    public final String getSeasonId() {
        String it = this.debugSeasonId;
        if (it != null) {
            return it;
        }
        String it2 = this._seasonId;
        if (it2 != null) {
            return it2;
        }
        if (!TimeUtil.isNaN(this.date)) {
            String findSeasonId = findSeasonId(this.date);
            this._seasonId = findSeasonId;
            return findSeasonId;
        }
        ErrorReporter.setExtra("isEnabled", this.isEnabled);
        ErrorReporter.setExtra("isDisposed", this.isDisposed);
        throw new IllegalStateException("date is NaN");
    }

    public final RiseSetTime getSunHumanDarkTime() {
        GeoLocationInfo info = getLocation().getInfo();
        if (info == null) {
            return null;
        }
        if (this._sunHumanDarkTime == null) {
            float locationTimeZone = info.getTimeZoneOffset();
            this._sunHumanDarkTime = new RiseSetTime(info.getGeoPoint(), TimeUtil.toGmt(this.date, locationTimeZone), info.getTimeZoneOffset(), "humanDark");
        }
        return this._sunHumanDarkTime;
    }

    public final RiseSetTime getSunRiseSetTime() {
        GeoLocationInfo info = getLocation().getInfo();
        if (info == null) {
            return null;
        }
        if (this._sunRiseSetTime == null) {
            float locationTimeZone = info.getTimeZoneOffset();
            this._sunRiseSetTime = new RiseSetTime(info.getGeoPoint(), TimeUtil.toGmt(this.date, locationTimeZone), info.getTimeZoneOffset(), "sunRiseSet");
        }
        return this._sunRiseSetTime;
    }

    public final int getWeekDay() {
        return this.weekDay;
    }

    /**
     * Acts only on a valid-to-invalid change, so repeated events don't repeatedly invalidate the
     * moment or request another delta.
     */
    public final void invalidate() {
        if (this.isValid) {
            this.isValid = false;
            this.momentModel.getMoment().invalidate();
            this.momentModel.requestDelta().day = true;
        }
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    public final boolean isMoonGrowing() {
        if (Double.isNaN(this.moonPhase)) {
            updateMoonPhase();
        }
        return this._isMoonGrowing;
    }

    public final boolean isNotableDate(int type) {
        Location location = this.momentModel.location;
        GeoLocationInfo info = location.getInfo();
        if (info != null) {
            return info.isNotableDate(this.date, type);
        }
        throw new IllegalStateException("Required value was null.");
    }

    public final boolean isWeekend() {
        return this.weekDay == 6 || this.weekDay == 0;
    }

    /**
     * Compares by reference, so passing the same string instance does nothing. invalidate() tells
     * the model that day data changed.
     */
    public final void setDebugSeasonId(String seasonId) {
        if (this.debugSeasonId != seasonId) {
            this.debugSeasonId = seasonId;
            invalidate();
        }
    }

    /**
     * The monitor is created on the first toggle and seeds date from the moment. Only real state
     * changes add or remove the listeners.
     */
    public final void setEnabled(boolean isEnabled) {
        if (this.isEnabled != isEnabled) {
            this.isEnabled = isEnabled;
            DateChangeMonitor m = this.dateChangeMonitor;
            if (m == null) {
                m = new DateChangeMonitor(this.momentModel.getMoment());
                this.date = this.momentModel.getMoment().getTime();
                this.dateChangeMonitor = m;
            }
            if (!isEnabled) {
                this.momentModel.location.onChange.remove(this.onLocationChange);
                m.dispatcher.remove(this.onDateChange);
                return;
            }
            this.momentModel.location.onChange.add(this.onLocationChange);
            m.dispatcher.add(this.onDateChange);
        }
    }

    /**
     * Calls the lazy getters, so printing can compute and cache values, and it throws if the date
     * is unset.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("temperature range  " + getTemperatureRange());
        text.append("\nseasonId=" + getSeasonId());
        RiseSetTime riseSetTime = getSunRiseSetTime();
        if (riseSetTime != null) {
            text.append("\nSun...\n");
            text.append(Indenter.DEFAULT.indent(String.valueOf(riseSetTime)));
        }
        RiseSetTime riseSetTime2 = getMoonRiseSetTime();
        if (riseSetTime2 != null) {
            text.append("\nMoon...\n");
            text.append(Indenter.DEFAULT.indent(String.valueOf(riseSetTime2)));
        }
        return text.toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
