/*
 * Defines the base for checkpoint events: each subclass reports its kind through getType, and Type
 * holds the string constants for the known kinds.
 */
package com.dravitro.backend.checkpoint;

public abstract class AbstractCheckpointEvent {

	public static interface Type {

		String CHILLOUT_TRACK_CHANGED = "chillout_track_changed";
		String WAKEUP_TRACK_CHANGED = "wakeup_track_changed";
		String ALARM_SCREEN_OPENED = "alarm_screen_opened";
		String SLEEP_FINISHED = "sleep_finished";
		String DOWNLOAD_MUSIC_PACKAGE_CLICKED = "download_music_package_clicked";
		String CLOSE_AD_CLICKED = "close_ad_clicked";
		String TRACK_PREVIEWED = "track_previewed";
		String PACKAGE_DOWNLOADED = "package_downloaded";
		String APP_LAUNCHED = "app_launched";
	}
	
	public abstract String getType();
}
