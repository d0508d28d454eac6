/*
 * UI checkpoint for a close-ad click; its type string is matched exactly, case included, against
 * the checkpoint field of app messages to trigger them.
 */
package com.dravitro.backend.saa.checkpoint;

import android.app.Activity;

import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.ui.BackendUiCallback;

public class CloseAdUiCheckpointEvent extends AbstractUiCheckpointEvent {
  public CloseAdUiCheckpointEvent(final Activity activity,
                                  final BackendUiCallback uiCallback) {
    super(activity, uiCallback);
  }

  @Override
  public String getType() {
    return "close_ad_clicked";
  }
}
