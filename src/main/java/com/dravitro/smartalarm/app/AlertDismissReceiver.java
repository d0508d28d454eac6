/*
 * Forwards the alert-dismiss broadcast to AlertDismissService under a wake lock. Its static
 * helpers (action test, intent builder, alarm reader) are shared with that service so both sides
 * agree on the action and extra key.
 */
package com.dravitro.smartalarm.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.dravitro.smartalarm.provider.domain.Alarm;

/**
 * Receiver for the 'alert dismiss' action. It hands the intent on to the
 * service that handles the action.
 * 
 * @see AlertDismissService
 */
public class AlertDismissReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = AlertDismissReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive(" + intent.toUri(0) + ")");
		if (isUnknownAction(intent.getAction())) {
			Log.v(TAG, "Unknown intent, bail.");
			return;
		}
		// The incoming intent is retargeted, so its action and alarm extra reach the service
		// unchanged. The wake lock is held until the service calls completeWakefulIntent.
		final Intent service = intent.setComponent(AlertDismissService.getComponent(context));
		startWakefulService(context, service);
	}

	/**
	 * A null action also counts as unknown.
	 */
	public static boolean isUnknownAction(String string) {
		return !"com.dravitro.smartalarm.googleplay.free.action.ALERT_DISMISS".equals(string);
	}

	public static Intent createIntent(Context context, Alarm alarm) {
		return new Intent(context, AlertDismissReceiver.class)
				.setAction("com.dravitro.smartalarm.googleplay.free.action.ALERT_DISMISS")
				.putExtra("intent.extra.ALARM", alarm);
	}

	public static Alarm getAlarm(Intent intent) {
		// Returns null when the extra is missing; the service checks for that.
		return intent.getParcelableExtra("intent.extra.ALARM");
	}

}
