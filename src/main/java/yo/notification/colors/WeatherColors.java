/*
 * Turns weather into a condition type (1 plain, 2 mostly cloudy, 3 precipitation) and maps a type
 * to a fixed color int; getColor's day colors equal getWeatherColor's, with separate night colors.
 */
package yo.notification.colors;

import mobile.domain.model.app.weather.ForecastInterval;
import mobile.domain.model.app.weather.Weather;

import rs.lib.util.MiscUtils;

import yo.lib.mp.model.location.refresh.Forecast;

public class WeatherColors {
  public static int getWeatherColor(Weather info) {
    if (info == null) {
      return -12815446;
    }

    switch (getConditionType(info)) {
      case 3: {
        return -8156009;
      }
      case 2: {
        return -11829868;
      }
    }

    return -12815446;
  }

  public static int getConditionType(Weather info) {
    // Mostly cloudy is checked first, so mostly cloudy with rain gives 2; info and info.sky must
    // be non-null here.
    if (MiscUtils.equalsNullSafe(info.sky.clouds.getValue(), "mostlyCloudy")) {
      return 2;
    } else return info.sky.hasPrecipitation() ? 3 : 1;
  }

  public static Weather findInfo(Forecast location, long time) {
    ForecastInterval day = location.findIntervalForTime(time);
    // A time outside every forecast interval yields null.
    if (day == null) {
      return null;
    }

    return day.getWeather();
  }

  public static int getColor(int type, boolean night) {
    switch (type) {
      case 3: {
        return night ? -12893885 : -8156009;
      }
      case 2: {
        return night ? -13548470 : -11829868;
      }
    }

    return night ? -14536875 : -12815446;
  }
}
