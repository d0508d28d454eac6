/*
 * Pairs each clock face style with the list-item layout resource that draws it.
 */
package com.dravitro.smartalarm.constants;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;

public enum ClockFace {
  DIGITAL {
    @Override
    public int getLayoutRes() {
      return R.layout.list_item_watch_digital;
    }
  },
  ANALOG {
    @Override
    public int getLayoutRes() {
      return R.layout.list_item_watch_analog;
    }
  };

  public abstract int getLayoutRes();

  /**
   * Each constant exists only once, so this alarm is shared by every user of that face.
   */
  public Alarm alarm;
}
