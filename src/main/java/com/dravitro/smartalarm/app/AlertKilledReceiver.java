/*
 * Forwards the alert-killed broadcast to AlertKilledService under a wake lock. Its static helpers
 * build the intent and read back the alarm and the killed timeout, so both sides agree on the
 * action and extra keys.
 */
package com.dravitro.smartalarm.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.dravitro.smartalarm.provider.domain.Alarm;

/**
 * Receiver for the 'alert killed' action. It hands the intent on to the
 * service that handles the action.
 * 
 * @see AlertKilledService
 */
public class AlertKilledReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = AlertKilledReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive(" + intent.toUri(0) + ")");
		if (isUnknownAction(intent.getAction())) {
			Log.v(TAG, "Unknown intent, bail.");
			return;
		}
		// Reusing the same intent keeps both extras for the service. The wake lock lasts until the
		// service calls completeWakefulIntent.
		final Intent service = intent.setComponent(AlertKilledService.getComponent(context));
		startWakefulService(context, service);
	}

	public static boolean isUnknownAction(String string) {
		// Any other action, null included, is rejected by both the receiver and the service.
		return !"com.dravitro.smartalarm.googleplay.free.action.ALERT_KILLED".equals(string);
	}

	public static Intent createIntent(Context context, Alarm alarm, int killedTimeout) {
		return new Intent(context, AlertKilledReceiver.class)
				.setAction("com.dravitro.smartalarm.googleplay.free.action.ALERT_KILLED")
				.putExtra("intent.extra.ALARM", alarm)
				.putExtra("intent.extra.KILLED_TIMEOUT", killedTimeout);
	}

	public static Alarm getAlarm(Intent intent) {
		return intent.getParcelableExtra("intent.extra.ALARM");
	}

	public static int getKilledTimeout(Intent intent) {
		// Returns -1 when the intent carries no timeout.
		return intent.getIntExtra("intent.extra.KILLED_TIMEOUT", -1);
	}

}
