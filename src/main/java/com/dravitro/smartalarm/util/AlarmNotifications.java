/*
 * Builds the app's status-bar notifications for a firing, snoozed or silenced alarm, and builds
 * notification objects for sleep recording and chill-out playback. The three alarm methods all
 * post under the one shared ID, each cancelling first and then notifying. Whichever of them ran
 * last is therefore the only alarm notification visible, and cancelAlarmNotification clears it
 * whichever alarm it was for. The recording and chill-out builders only return the Notification
 * and post nothing. Every builder sets priority and calls build() on Jelly Bean or later, and
 * falls back to getNotification() before it, where any action buttons are also left out.
 */
package com.dravitro.smartalarm.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.dravitro.smartalarm.app.AlertDismissReceiver;
import com.dravitro.smartalarm.app.AlertSnoozeReceiver;
import com.dravitro.smartalarm.app.CancelSnoozeReceiver;
import com.dravitro.smartalarm.app.ChillOutMusicService;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.ui.AlertActivity;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.fragment.SettingsFragment;

/**
 * Builds and shows the app's notifications: the firing, snoozed and missed alarm
 * notifications, plus the recording and chill-out music notifications.
 */
public final class AlarmNotifications {

	/**
	 * Fixed notification ID to trigger on; when it is active,
	 * only the newest trigger is shown.
	 */
	private static final int NOTIFICATION_ID = 101;


	/**
	 * Creates an expanded notification for the specified alarm that is already firing.
	 */
	@TargetApi(16)
	public static void showAlarmNotification(Context context, Alarm alarm) {
		Log.v(null, "Displaying alarm notification: " + NOTIFICATION_ID +
                " for alarm: " + alarm.alarmId);

		Resources res = context.getResources();
		Notification n;

		// Ongoing and not auto-cancelled, so the user cannot swipe it away; it stays until a
		// method here cancels or replaces it. The text is the alarm's time for today, formatted by
		// TimeFormatter, and setWhen(0) passes zero as the timestamp.
		Notification.Builder nb = new Notification.Builder(context)
				.setContentTitle(res.getString(R.string.app_name))
				.setContentText(TimeFormatter.formatTime(context,
						alarm.getAlarmTimeToday().toMillis(false)))
				.setSmallIcon(R.drawable.notify_smart_alarm)
				.setOngoing(true)
				.setAutoCancel(false)
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setWhen(0);

		// Tapping the notification reopens AlertActivity for this alarm. FLAG_CANCEL_CURRENT
		// discards any earlier matching PendingIntent, so the extras of this new intent are the
		// ones delivered.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				AlertActivity.createIntent(context, alarm).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_CANCEL_CURRENT);
		nb.setContentIntent(pendingIntent);


		// Launch the full-screen alert activity
		Intent alarmIntent = AlertActivity.createIntent(context, alarm)
				.setAction("fullscreen_activity")
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		// The full-screen alert is started straight away, not on tap. Its "fullscreen_activity"
		// action and FLAG_ACTIVITY_NO_USER_ACTION set it apart from the tap intent built above.
		context.startActivity(alarmIntent);


		if (AppUi.isJellyBeanOrLater()) {
			// Snooze and Stop buttons are added only from Jelly Bean on, where
			// Notification.Builder actions exist. The snooze label shows the duration currently
			// stored in settings; a stored 10, for example, fills snooze_x_min with 10.
			int snoozeMinutes = SettingsFragment.getSnoozeDuration(context);

			Intent snoozeIntent = AlertSnoozeReceiver.createSnoozeIntent(context, alarm);
			PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, 0, snoozeIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			nb.addAction(R.drawable.stat_notify_alarm,
					res.getString(R.string.snooze_x_min, snoozeMinutes),
					snoozePendingIntent);

			// Both buttons are broadcasts with request code 0, and each intent is built for this
			// alarm by its receiver class.
			Intent dismissIntent = AlertDismissReceiver.createIntent(context, alarm);
			PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			nb.addAction(android.R.drawable.ic_menu_close_clear_cancel,
					res.getString(R.string.stop),
					dismissPendingIntent);
		}

		if (AppUi.isJellyBeanOrLater()) {
			nb.setPriority(Notification.PRIORITY_HIGH);
			n = nb.build();
		} else {
			n = nb.getNotification();
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Removes whatever notification held the shared ID, a snoozed or missed one included,
		// before the new one is posted.
		nm.cancel(NOTIFICATION_ID);
		nm.notify(NOTIFICATION_ID, n);
	}



	/**
	 * Shows an ongoing notification for the specified alarm while it is snoozed.
	 */
	@TargetApi(16)
	public static void showSnoozedNotification(Context context, Alarm alarm) {
		Log.v(null, "Displaying snoozed notification: " + NOTIFICATION_ID +
                " for alarm: " + alarm.alarmId);

		Resources res = context.getResources();
		Notification n;
		// The text shows the snooze end time taken from alarm.dateSnoozed. Like the firing
		// notification it is ongoing, and tapping it opens HomeActivity in a new task.
		Notification.Builder nb = new Notification.Builder(context.getApplicationContext())
				.setContentTitle(res.getString(R.string.app_name))
				.setContentText(res.getString(R.string.snooze_until,
						TimeFormatter.formatTime(context, alarm.dateSnoozed.toMillis(false))))
				.setSmallIcon(R.drawable.notify_smart_alarm)
				.setOngoing(true)
				.setAutoCancel(false);

		// Create the destination intent when the notification is clicked
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_CANCEL_CURRENT);
		nb.setContentIntent(pendingIntent);

		if (AppUi.isJellyBeanOrLater()) {
			// On Jelly Bean or later a single Stop action broadcasts to CancelSnoozeReceiver for
			// this alarm.
			Intent cancelSnoozeIntent = CancelSnoozeReceiver.createCancelSnoozeIntent(context, alarm);
			PendingIntent cancelSnoozePendingIntent = PendingIntent.getBroadcast(context, 0,
					cancelSnoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			nb.addAction(android.R.drawable.ic_menu_close_clear_cancel,
					res.getString(R.string.stop),
					cancelSnoozePendingIntent);
		}

		if (AppUi.isJellyBeanOrLater()) {
			nb.setPriority(Notification.PRIORITY_HIGH);
			n = nb.build();
		} else {
			n = nb.getNotification();
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Because the firing notification uses the same ID, the snoozed one takes its place here.
		nm.cancel(NOTIFICATION_ID);
		nm.notify(NOTIFICATION_ID, n);
	}


	/**
	 * Shows a notification that the specified alarm was silenced.
	 */
	@TargetApi(16)
	public static void showMissedNotification(Context context, Alarm alarm, int minutesPassed) {
		Log.v(null, "Displaying missed notification: " + NOTIFICATION_ID +
                " for alarm: " + alarm.alarmId);

		Notification n;
		// Not ongoing and auto-cancelled, so a tap or a swipe removes it. The text fills the
		// silenced string with minutesPassed. Its tap intent opens HomeActivity without
		// FLAG_ACTIVITY_NEW_TASK, unlike the other tap intents here.
		Notification.Builder nb = new Notification.Builder(context.getApplicationContext())
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getResources().getString(R.string.silenced, minutesPassed))
				.setSmallIcon(R.drawable.notify_smart_alarm)
				.setAutoCancel(true);

		// Create the destination intent when the notification is clicked
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, HomeActivity.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		nb.setContentIntent(pendingIntent);

		if (AppUi.isJellyBeanOrLater()) {
			nb.setPriority(Notification.PRIORITY_HIGH);
			n = nb.build();
		} else {
			n = nb.getNotification();
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Posting under the shared ID takes the place of a firing or snoozed notification still
		// showing for any alarm.
		nm.cancel(NOTIFICATION_ID);
		nm.notify(NOTIFICATION_ID, n);
	}

	/**
	 * Clears alarm notification after it has been dismissed, missed, or snoozed.
	 */
	public static void cancelAlarmNotification(Context context, Alarm alarm) {
		Log.v(null, "Clearing notification: " + NOTIFICATION_ID +
                " for alarm: " + alarm.alarmId);

		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Only the shared ID is cancelled, so the alarm argument serves the log line alone; a
		// notification posted for a different alarm is cleared just the same.
		nm.cancel(NOTIFICATION_ID);

	}


	/**
	 * Builds the ongoing notification shown while recording.
	 */
	@TargetApi(16)
	public static Notification buildRecordingNotification(Context context, Alarm alarm) {
		Notification n;
		// The text is the title resource of the alarm's sleep mode type. The notification is
		// ongoing, and its tap intent carries the "recording" action to HomeActivity.
		Notification.Builder nb = new Notification.Builder(context.getApplicationContext())
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getResources().getString(alarm.sleepMode.type.getTitleRes()))
				.setSmallIcon(R.drawable.notify_smart_alarm)
				.setOngoing(true)
				.setAutoCancel(false);

		// Create the destination intent when the notification is clicked
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, HomeActivity.class)
						.setAction("recording")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_CANCEL_CURRENT);
		nb.setContentIntent(pendingIntent);

		if (AppUi.isJellyBeanOrLater()) {
			nb.setPriority(Notification.PRIORITY_HIGH);
			n = nb.build();
		} else {
			n = nb.getNotification();
		}
		// Returned without being posted; the caller decides how and under which ID to show it.
		return n;
	}



	/**
	 * Creates an expanded notification for the specified music.
	 */
	@TargetApi(16)
	public static Notification buildChillOutNotification(Context context, MusicTrack track,
                                                         MusicBundle bundle, boolean isPlaying) {
		Notification n;
		// Starts with no title or icon. Those are filled in only in the Jelly Bean branch below,
		// where the content text set next may also be replaced.
		Notification.Builder nb = new Notification.Builder(context.getApplicationContext())
				.setOngoing(true)
				.setAutoCancel(false);

		if (track != null) {
			nb.setContentText(track.getDisplayTitle(context));
		}

		// Show home activity if notification is clicked
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, HomeActivity.class)
						.setAction("chill_out")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_CANCEL_CURRENT);
		nb.setContentIntent(pendingIntent);

		if (AppUi.isJellyBeanOrLater()) {
			// Add play/pause action
			final PendingIntent tpi = PendingIntent.getService(context, 0,
					ChillOutMusicService.createTogglePlaybackIntent(context),
					PendingIntent.FLAG_CANCEL_CURRENT);
			if (isPlaying) {
				nb.addAction(android.R.drawable.ic_media_pause, "", tpi);
			} else {
				nb.addAction(android.R.drawable.ic_media_play, "", tpi);
			}

			// Set album art asset; or default chill out icon
			if (bundle != null && bundle.imagePath != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(bundle.imagePath.getAbsolutePath());
				if (bitmap != null) {
					nb.setLargeIcon(bitmap);

					// Use alarm icon as small icon
					nb.setSmallIcon(R.drawable.notify_smart_alarm);

				} else {
					nb.setSmallIcon(R.drawable.notify_chill_out);
				}
			} else {
				nb.setSmallIcon(R.drawable.notify_chill_out);
			}

			// With a track and a bundle whose title is non-empty, the title is the track's display
			// title and the text is the bundle title. With a track alone, the app name sits over
			// the track title. With no track, only the app name is shown and no text is set.
			if (track != null && bundle != null && !TextUtils.isEmpty(bundle.title)) {
				// Include bundle title with song title if possible
				nb.setContentTitle(track.getDisplayTitle(context));
				nb.setContentText(bundle.title);
			} else if (track != null) {
				nb.setContentTitle(context.getString(R.string.app_name));
				nb.setContentText(track.getDisplayTitle(context));
			} else {
				nb.setContentTitle(context.getString(R.string.app_name));
			}
		}

		if (AppUi.isJellyBeanOrLater()) {
			nb.setPriority(Notification.PRIORITY_HIGH);
			n = nb.build();
		} else {
			n = nb.getNotification();
		}
		return n;
	}
}
