/*
 * Defines the sleep modes, each constant giving its own answers to the same questions: a storage
 * key, title and description string resources, whether smart wake and phase selection apply, how
 * the wake-from-light option is filtered, and which AlarmStrategy it uses. Callers read behaviour
 * from the constant instead of branching on the mode. REGULAR_ALARM is the only mode with smart
 * wake off, and QUALITY_ALARM is the only one whose strategy is NO_ALARM.
 */
package com.dravitro.smartalarm.constants;

import com.dravitro.smartalarm.googleplay.free.R;

public enum SleepMode {
  /**
   * Smart wake and phase selection are on, the wake-from-light option passes through unchanged,
   * and the strategy is BEST_PHASE.
   */
  FULL {
    @Override
    public String getModeKey() {
      return "full_mode_sleeps";
    }

    @Override
    public int getTitleRes() {
      return R.string.sleep_mode_full_title;
    }

    @Override
    public int getDescriptionRes() {
      return R.string.sleep_mode_full_description;
    }

    @Override
    public boolean usesSmartWake() {
      return true;
    }

    @Override
    public boolean usesPhaseSelection() {
      return true;
    }

    @Override
    public boolean applyWakeOption(boolean wakeFromLight) {
      // Whatever the caller chose is kept, e.g. true stays true and false stays false.
      return wakeFromLight;
    }

    @Override
    public AlarmStrategy getStrategy() {
      return AlarmStrategy.BEST_PHASE;
    }

  },
  /**
   * A plain alarm at a set time: both smart flags are false, the wake-from-light option is always
   * discarded, and the strategy is SET_TIME.
   */
  REGULAR_ALARM {
    @Override
    public String getModeKey() {
      return "alarm_mode_sleeps";
    }

    @Override
    public int getTitleRes() {
      return R.string.sleep_mode_regular_alarm_title;
    }

    @Override
    public int getDescriptionRes() {
      return R.string.sleep_mode_regular_alarm_description;
    }

    @Override
    public boolean usesSmartWake() {
      return false;
    }

    @Override
    public boolean usesPhaseSelection() {
      return false;
    }

    @Override
    public boolean applyWakeOption(boolean wakeFromLight) {
      // Returns false even when the caller passes true.
      return false;
    }

    @Override
    public AlarmStrategy getStrategy() {
      return AlarmStrategy.SET_TIME;
    }
  },
  /**
   * Smart wake is on but phase selection is off; the wake option is dropped, yet the strategy is
   * BEST_PHASE as in FULL.
   */
  CALCULATED_ALARM {
    @Override
    public String getModeKey() {
      return "sleep_cycle_sleeps";
    }

    @Override
    public int getTitleRes() {
      return R.string.sleep_mode_calculated_alarm_title;
    }

    @Override
    public int getDescriptionRes() {
      return R.string.sleep_mode_calculated_alarm_description;
    }

    @Override
    public boolean usesSmartWake() {
      return true;
    }

    @Override
    public boolean usesPhaseSelection() {
      return false;
    }

    @Override
    public boolean applyWakeOption(boolean wakeFromLight) {
      // Dropped here although smart wake is on, because phase selection is off for this mode.
      return false;
    }

    @Override
    public AlarmStrategy getStrategy() {
      return AlarmStrategy.BEST_PHASE;
    }
  },
  /**
   * Same flags and wake-option handling as FULL, but the strategy is NO_ALARM.
   */
  QUALITY_ALARM {
    @Override
    public String getModeKey() {
      return "sleep_quality_sleeps";
    }

    @Override
    public int getTitleRes() {
      return R.string.sleep_mode_quality_title;
    }

    @Override
    public int getDescriptionRes() {
      return R.string.sleep_mode_quality_description;
    }

    @Override
    public boolean usesSmartWake() {
      return true;
    }

    @Override
    public boolean usesPhaseSelection() {
      return true;
    }

    @Override
    public boolean applyWakeOption(boolean wakeFromLight) {
      return wakeFromLight;
    }

    @Override
    public AlarmStrategy getStrategy() {
      // The one mode that returns NO_ALARM.
      return AlarmStrategy.NO_ALARM;
    }
  },
  /**
   * Gives the same answers as FULL apart from its key and string resources.
   */
  CUSTOM {
    @Override
    public String getModeKey() {
      return "custom_mode_sleeps";
    }

    @Override
    public int getTitleRes() {
      return R.string.sleep_mode_custom_title;
    }

    @Override
    public int getDescriptionRes() {
      return R.string.sleep_mode_custom_description;
    }

    @Override
    public boolean usesSmartWake() {
      return true;
    }

    @Override
    public boolean usesPhaseSelection() {
      return true;
    }

    @Override
    public boolean applyWakeOption(boolean wakeFromLight) {
      return wakeFromLight;
    }

    @Override
    public AlarmStrategy getStrategy() {
      return AlarmStrategy.BEST_PHASE;
    }
  },
  /**
   * Keeps all of FULL's smart flags and passes the wake option through, but pairs them with
   * SET_TIME rather than BEST_PHASE.
   */
  PRESET_ALARM {
    @Override
    public String getModeKey() {
      return "set_time_sleep_quality_sleeps";
    }

    @Override
    public int getTitleRes() {
      return R.string.sleep_mode_preset_alarm_title;
    }

    @Override
    public int getDescriptionRes() {
      return R.string.sleep_mode_preset_alarm_description;
    }

    @Override
    public boolean usesSmartWake() {
      return true;
    }

    @Override
    public boolean usesPhaseSelection() {
      return true;
    }

    @Override
    public boolean applyWakeOption(boolean wakeFromLight) {
      return wakeFromLight;
    }

    @Override
    public AlarmStrategy getStrategy() {
      // Shares SET_TIME with REGULAR_ALARM while still reporting smart wake and phase selection.
      return AlarmStrategy.SET_TIME;
    }
  };

  // Key of this mode, e.g. "full_mode_sleeps"
  public abstract String getModeKey();

  // String resource id of the mode title
  public abstract int getTitleRes();

  // String resource id of the mode description
  public abstract int getDescriptionRes();

  /**
   * True for every mode except REGULAR_ALARM.
   */
  public abstract boolean usesSmartWake();

  /**
   * True for every mode except REGULAR_ALARM and CALCULATED_ALARM.
   */
  public abstract boolean usesPhaseSelection();

  // Returns the given option, or false if this mode ignores it
  public abstract boolean applyWakeOption(boolean wakeFromLight);

  // The alarm strategy used by this mode
  public abstract AlarmStrategy getStrategy();
}
