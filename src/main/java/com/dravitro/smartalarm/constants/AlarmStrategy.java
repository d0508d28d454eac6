/*
 * Names the three alarm strategies that SleepMode.getStrategy chooses between.
 */
package com.dravitro.smartalarm.constants;

public enum AlarmStrategy {
  NO_ALARM {
  },
  SET_TIME {
  },
  BEST_PHASE {
  }
}
