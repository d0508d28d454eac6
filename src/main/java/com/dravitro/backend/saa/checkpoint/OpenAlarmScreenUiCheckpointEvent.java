/*
 * UI checkpoint for opening the alarm screen; app messages whose checkpoint value equals its type
 * string can be shown through the event's UI callback.
 */
package com.dravitro.backend.saa.checkpoint;

import android.app.Activity;

import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.ui.BackendUiCallback;

public class OpenAlarmScreenUiCheckpointEvent extends AbstractUiCheckpointEvent {
  public OpenAlarmScreenUiCheckpointEvent(final Activity activity,
                                          final BackendUiCallback uiCallback) {
    super(activity, uiCallback);
  }

  @Override
  public String getType() {
    return "alarm_screen_opened";
  }
}
