/*
 * Checkpoint type used when a track is previewed; an unseen app message whose checkpoint value
 * matches is displayed through this event's UI callback.
 */
package com.dravitro.backend.saa.checkpoint;

import android.app.Activity;

import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.ui.BackendUiCallback;

/**
 * Track preview ui checkpoint event
 */
public class TrackPreviewedUiCheckpointEvent extends AbstractUiCheckpointEvent {
  public TrackPreviewedUiCheckpointEvent(final Activity activity, final BackendUiCallback uiCallback) {
    super(activity, uiCallback);
  }

  @Override
  public String getType() {
    return "track_previewed";
  }
}
