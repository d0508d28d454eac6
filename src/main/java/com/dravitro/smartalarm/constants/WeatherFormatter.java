/*
 * Turns raw weather numbers into localized display strings, using unit choices read once from
 * SharedPreferences in the constructor. Temperature comes in as Fahrenheit and is converted for
 * the Celsius setting, pressure comes in as hectopascals and is converted to one of four units,
 * and wind speed is shown with a compass direction. A new instance is needed to pick up changed
 * settings; WeatherPreferenceListener reports when one of the three relevant keys changes.
 */
package com.dravitro.smartalarm.constants;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dravitro.smartalarm.googleplay.free.R;

public class WeatherFormatter {

  public final String temperatureUnit;
  public final int pressureUnit;
  public final int windSpeedUnit;

  public WeatherFormatter(SharedPreferences preferences) {

    // Defaults are "f" and unit index 0 for pressure and for wind speed.
    this.temperatureUnit = preferences.getString("pref_weather_units", "f");
    this.pressureUnit = preferences.getInt("pressure_unit", 0);
    this.windSpeedUnit = preferences.getInt("wind_speed_unit", 0);
  }

  /**
   * Names exactly the three keys the constructor reads; any new unit key has to be added here too.
   */
  public static boolean isWeatherPreference(String key) {
    return "pref_weather_units".equals(key) ||
      "pressure_unit".equals(key) ||
      "wind_speed_unit".equals(key);
  }

  private static int getWindDirectionRes(float windDegree) {
    // Splits the circle into eight 45-degree sectors centred on the compass points, with north
    // wrapping across 0, e.g. 350 and 20 both give N. Any value of 348.75 or more, even 400, is
    // also read as north.
    if (windDegree >= 348.75 || windDegree >= 0 && windDegree < 33.75) {
      return R.string.wind_direction_n;
    } else if (windDegree >= 33.75 && windDegree < 78.75) {
      return R.string.wind_direction_ne;
    } else if (windDegree >= 78.75 && windDegree < 123.75) {
      return R.string.wind_direction_e;
    } else if (windDegree >= 123.75 && windDegree < 168.75) {
      return R.string.wind_direction_se;
    } else if (windDegree >= 168.75 && windDegree < 213.75) {
      return R.string.wind_direction_s;
    } else if (windDegree >= 213.75 && windDegree < 258.75) {
      return R.string.wind_direction_sw;
    } else if (windDegree >= 258.75 && windDegree < 303.75) {
      return R.string.wind_direction_w;
    } else if (windDegree >= 303.75 && windDegree < 348.75) {
      return R.string.wind_direction_nw;
    }
    // Reached only for negative degrees or NaN, which match no sector.
    throw new IllegalStateException("Unknown windDegree: " + windDegree);
  }

  public String formatTemperature(Context context, float temperature) {
    String formatted;

    // The unit check ignores case, so "F" and "f" behave the same; this branch shows the input
    // unchanged.
    if ("f".equalsIgnoreCase(temperatureUnit)) {
      formatted = context.getString(R.string.weather_temperature_f, temperature);
    } else if ("c".equalsIgnoreCase(temperatureUnit)) {
      // Converts to Celsius and truncates toward zero, e.g. 70 F gives 21.1 and shows 21, while -4
      // F gives exactly -20.
      formatted = context.getString(R.string.weather_temperature_c, (int) ((temperature - 32) * 5f / 9f));
    } else {
      throw new IllegalArgumentException("Unknown temperatureUnit: " + temperatureUnit);
    }

    return formatted;
  }

  public String formatPressure(Context context, float pressure) {
    String formatted;

    switch (pressureUnit) {
      case 0:
        // 1 mmHg is 1.3332239 hPa, so 1013.25 hPa shows as 760.
        formatted = context.getString(R.string.weather_pressure_mmhg, Math.round(pressure / 1.3332239f));
        break;
      case 1:
        // 1013.25 hPa is about 29.92 inHg, and Math.round shows it as 30, a whole number.
        formatted = context.getString(R.string.weather_pressure_inhg, Math.round(pressure / 33.863888f));
        break;
      case 2:
        // 1013.25 hPa gives 101.325, which rounds to 101.
        formatted = context.getString(R.string.weather_pressure_kpa, Math.round(pressure / 10f));
        break;
      case 3:
        // Millibars equal hectopascals, so the value is only rounded.
        formatted = context.getString(R.string.weather_pressure_mb, Math.round(pressure));
        break;
      default:
        throw new IllegalArgumentException("Unknown pressureUnit: " + pressureUnit);
    }

    return formatted;
  }

  public String formatWindSpeed(Context context, float windSpeed, float windDegree) {
    // The direction is resolved first, so a degree value that matches no sector throws before the
    // unit is checked.
    String windDirection = context.getString(getWindDirectionRes(windDegree));

    String formatted;
    switch (windSpeedUnit) {
      case 0:
        // Index 0 is the only unit handled, and the speed is passed in as given.
        formatted = context.getString(R.string.weather_wind_speed_ms, windDirection, windSpeed);
        break;
      default:
        throw new IllegalArgumentException("Unknown windSpeedUnit: " + windSpeedUnit);
    }

    return formatted;
  }

  public interface WeatherConfigListener {
    void onWeatherConfigChanged();
  }

  /**
   * Adapts SharedPreferences change callbacks to WeatherConfigListener, forwarding only the three
   * weather keys. One instance holds at most one listener at a time.
   */
  public static class WeatherPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private WeatherConfigListener listener;

    public void register(SharedPreferences preferences, WeatherConfigListener listener) {
      // Calling register again before unregister throws, so the same object is never added to
      // preferences twice.
      if (this.listener != null) {
        throw new IllegalStateException("Already registered");
      }

      this.listener = listener;
      preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void unregister(SharedPreferences preferences) {
      // Does nothing when not registered, so calling it twice is harmless.
      if (this.listener != null) {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        this.listener = null;
      }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Callbacks that arrive after unregister find a null listener and are ignored.
      if (listener != null) {
        if (isWeatherPreference(key)) {
          Log.v(null, "onWeatherConfigChanged(" + key + ")");
          listener.onWeatherConfigChanged();
        }
      }
    }
  }
}
