/*
 * Lists the five states an alarm can be in, from NONE to SHARED.
 */
package com.dravitro.smartalarm.constants;

public enum AlarmState {
  NONE,
  ENABLED,
  FIRED,
  SNOOZED,
  SHARED,
}
