/*
 * UI checkpoint for a download-music-package click; getType() supplies the key that app messages
 * name in their checkpoint field, compared by exact string equality.
 */
package com.dravitro.backend.saa.checkpoint;

import android.app.Activity;

import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.ui.BackendUiCallback;

public class DownloadMusicPackageUiCheckpointEvent extends AbstractUiCheckpointEvent {

  public DownloadMusicPackageUiCheckpointEvent(final Activity activity,
                                               final BackendUiCallback uiCallback) {
    super(activity, uiCallback);
  }

  @Override
  public String getType() {
    return "download_music_package_clicked";
  }
}
