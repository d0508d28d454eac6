/*
 * Maps numeric weather condition codes to icon constants, and each constant supplies its drawable
 * resource. fromWeatherCode works through fixed groups of codes: the 200s give thunder icons, the
 * 300s and most 500s give rain, the 600s give snow or sleet, the 700s give FOG, 800 to 804 give
 * sun and cloud, and 900 to 906 each give one icon of their own. Any other code gives null rather
 * than a default icon.
 */
package com.dravitro.smartalarm.constants;

import com.dravitro.smartalarm.googleplay.free.R;

public enum WeatherIcon {
  LIGHTRAINTHUNDERSUN {
    @Override
    public int getIconRes() {
      return R.drawable.ic_lightrainthundersun;
    }
  },
  RAINTHUNDER {
    @Override
    public int getIconRes() {
      return R.drawable.ic_rainthunder;
    }
  },
  LIGHTRAIN {
    @Override
    public int getIconRes() {
      return R.drawable.ic_lightrain;
    }
  },
  LIGHTRAINSUN {
    @Override
    public int getIconRes() {
      return R.drawable.ic_lightrainsun;
    }
  },
  RAIN {
    @Override
    public int getIconRes() {
      return R.drawable.ic_rain;
    }
  },
  SLEET {
    @Override
    public int getIconRes() {
      return R.drawable.ic_sleet;
    }
  },
  SNOW {
    @Override
    public int getIconRes() {
      return R.drawable.ic_snow;
    }
  },
  SNOWSUN {
    @Override
    public int getIconRes() {
      return R.drawable.ic_snowsun;
    }
  },
  SNOWTHUNDER {
    @Override
    public int getIconRes() {
      return R.drawable.ic_snowthunder;
    }
  },
  FOG {
    @Override
    public int getIconRes() {
      return R.drawable.ic_fog;
    }
  },
  SUN {
    @Override
    public int getIconRes() {
      return R.drawable.ic_sun;
    }
  },
  LIGHTCLOUD {
    @Override
    public int getIconRes() {
      return R.drawable.ic_lightcloud;
    }
  },
  CLOUD {
    @Override
    public int getIconRes() {
      return R.drawable.ic_cloud;
    }
  },
  PARTLYCLOUD {
    @Override
    public int getIconRes() {
      return R.drawable.ic_partlycloud;
    }
  },
  TORNADO {
    @Override
    public int getIconRes() {
      return R.drawable.ic_tornado;
    }
  },
  TROPICAL_STORM {
    @Override
    public int getIconRes() {
      return R.drawable.ic_tropical_storm;
    }
  },
  HURRICANE {
    @Override
    public int getIconRes() {
      return R.drawable.ic_hurricane;
    }
  },
  COLD {
    @Override
    public int getIconRes() {
      return R.drawable.ic_cold;
    }
  },
  HOT {
    @Override
    public int getIconRes() {
      return R.drawable.ic_hot;
    }
  },
  WINDY {
    @Override
    public int getIconRes() {
      return R.drawable.ic_windy;
    }
  },
  HAIL {
    @Override
    public int getIconRes() {
      return R.drawable.ic_hail;
    }
  };

  /**
   * Each constant returns its own drawable id; fromWeatherCode can return null, so check for null
   * before calling this.
   */
  public abstract int getIconRes();

  public static WeatherIcon fromWeatherCode(int weatherCode) {
    // The checks run top to bottom but no code appears in two branches, so their order does not
    // change any result.
    if (weatherCode == 200 || weatherCode == 210) {
      return LIGHTRAINTHUNDERSUN;
    } else if (weatherCode == 201 || weatherCode == 202 ||
        weatherCode == 211 || weatherCode == 212 ||
        weatherCode == 221 || weatherCode == 230 ||
        weatherCode == 231 || weatherCode == 232) {
      // Every thunder code except 200 and 210 lands here, e.g. 211 gives RAINTHUNDER.
      return RAINTHUNDER;
    } else if (weatherCode == 520 || weatherCode == 521 ||
        weatherCode == 300 || weatherCode == 301 ||
        weatherCode == 310) {
      // Mixes 520 and 521 with 300, 301 and 310; e.g. 301 gives the light rain icon.
      return LIGHTRAIN;
    } else if (weatherCode == 500 || weatherCode == 501) {
      // 500 and 501 get the rain-with-sun icon rather than LIGHTRAIN.
      return LIGHTRAINSUN;
    } else if (weatherCode == 502 || weatherCode == 503 ||
        weatherCode == 504 || weatherCode == 522 ||
        weatherCode == 302 || weatherCode == 311 ||
        weatherCode == 312 || weatherCode == 321) {
      // The heavier codes from both the 300s and the 500s share one icon, e.g. 502 and 321 both
      // give RAIN.
      return RAIN;
    } else if (weatherCode == 511 || weatherCode == 621 ||
        weatherCode == 611) {
      // 511 joins 611 and 621 here, the one code in the 500s that does not give a rain icon.
      return SLEET;
    } else if (weatherCode == 601) {
      return SNOW;
    } else if (weatherCode == 600) {
      return SNOWSUN;
    } else if (weatherCode == 602) {
      return SNOWTHUNDER;
    } else if (weatherCode == 701 || weatherCode == 711 ||
        weatherCode == 721 || weatherCode == 731 ||
        weatherCode == 741) {
      return FOG;
    } else if (weatherCode == 800) {
      return SUN;
    } else if (weatherCode == 801) {
      return LIGHTCLOUD;
    } else if (weatherCode == 804) {
      return CLOUD;
    } else if (weatherCode == 802 || weatherCode == 803) {
      // 802 and 803 share PARTLYCLOUD, while 804 alone gives CLOUD.
      return PARTLYCLOUD;
    } else if (weatherCode == 900) {
      return TORNADO;
    } else if (weatherCode == 901) {
      return TROPICAL_STORM;
    } else if (weatherCode == 902) {
      return HURRICANE;
    } else if (weatherCode == 903) {
      return COLD;
    } else if (weatherCode == 904) {
      return HOT;
    } else if (weatherCode == 905) {
      return WINDY;
    } else if (weatherCode == 906) {
      return HAIL;
    }
    // Codes in no group, such as 622 or 751, end up here.
    return null;
  }
}
