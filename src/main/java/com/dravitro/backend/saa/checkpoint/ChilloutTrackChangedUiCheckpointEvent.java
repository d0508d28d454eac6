/*
 * UI checkpoint raised when the chillout track changes; AppMessage.process shows a message only
 * when that message's checkpoint value equals the string getType() returns.
 */
package com.dravitro.backend.saa.checkpoint;

import android.app.Activity;

import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.ui.BackendUiCallback;

public class ChilloutTrackChangedUiCheckpointEvent extends AbstractUiCheckpointEvent {

  public ChilloutTrackChangedUiCheckpointEvent(final Activity activity,
                                               final BackendUiCallback uiCallback) {
    super(activity, uiCallback);
  }

  @Override
  public String getType() {
    return "chillout_track_changed";
  }
}
