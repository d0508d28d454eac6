/*
 * Lists where a ringtone comes from, with integer ids and two groupings.
 */
package com.dravitro.smartalarm.constants;

public enum RingtoneSource {
  APP_INTERNAL,
  APP_DOWNLOADED,
  DEVICE_LIBRARY,
  SYSTEM_ALARM,
  SYSTEM_RINGTONE;

  /**
   * The id is the declaration position, so reordering constants changes what stored ids mean.
   */
  public int getId() {
    return ordinal();
  }

  /**
   * Ids outside 0 to 4 throw ArrayIndexOutOfBoundsException.
   */
  public static RingtoneSource fromId(int id) {
    return values()[id];
  }

  public boolean isAppLocal() {
    return this == APP_INTERNAL || this == APP_DOWNLOADED;
  }

  public boolean isSystem() {
    return this == SYSTEM_ALARM || this == SYSTEM_RINGTONE;
  }
}
