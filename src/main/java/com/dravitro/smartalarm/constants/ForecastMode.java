package com.dravitro.smartalarm.constants;

/**
 * Two display modes; no behaviour is attached to either value.
 */
public enum ForecastMode {
  // Show the current weather
  CURRENT,
  // Show the forecast
  FORECAST
}
