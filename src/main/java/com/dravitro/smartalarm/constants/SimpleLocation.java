/*
 * Holds a fixed latitude and longitude, built from an Android Location or from raw values, and
 * saves it to or restores it from a Bundle.
 */
package com.dravitro.smartalarm.constants;

import android.location.Location;
import android.os.Bundle;

public class SimpleLocation {

  public final double latitude;
  public final double longitude;

  public SimpleLocation(Location location) {
    this.latitude = location.getLatitude();
    this.longitude = location.getLongitude();
  }

  public SimpleLocation(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public static SimpleLocation fromBundle(Bundle savedInstanceState) {
    // These keys must match the ones saveToBundle writes; -1 is the default when a key is missing.
    double latitude = savedInstanceState.getDouble("simple_location_location", -1);
    double longitude = savedInstanceState.getDouble("simple_location_longitude", -1);

    // A stored coordinate of exactly -1, such as longitude -1.0, also counts as missing, so the
    // method returns null.
    if (latitude != -1 && longitude != -1) {
      return new SimpleLocation(latitude, longitude);
    } else {
      return null;
    }
  }

  public void saveToBundle(Bundle savedInstanceState) {
    savedInstanceState.putDouble("simple_location_location", this.latitude);
    savedInstanceState.putDouble("simple_location_longitude", this.longitude);
  }
}
