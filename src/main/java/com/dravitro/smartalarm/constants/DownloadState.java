package com.dravitro.smartalarm.constants;

/**
 * Lifecycle of one downloadable item; DOWNLOADING and DELETING are transitional.
 */
public enum DownloadState {
  // Not downloaded (and not being downloaded)
  NONE,
  // Being downloaded right now
  DOWNLOADING,
  // Being deleted right now
  DELETING,
  // Downloaded
  DOWNLOADED,
}
