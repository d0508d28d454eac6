package com.dravitro.smartalarm.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravitro.backend.attributes.SleepModesUserAttribute;
import com.dravitro.backend.attributes.TotalSleepsUserAttribute;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.ui.AlertActivity;
import com.dravitro.smartalarm.util.AlarmNotifications;

/**
 * Handles an alert that was killed. The alarm state is updated, the missed
 * alarm notification is shown, the wake-up music is stopped and the alert
 * screen is closed.
 * 
 * @see AlertKilledReceiver
 * @see WakeUpMusicService
 * @see AlarmNotifications
 * @see AlertActivity
 */
public class AlertKilledService extends IntentService {

    private static final String TAG = AlertKilledService.class.getSimpleName();

    public AlertKilledService() {
	super(TAG);
    }

    /**
     * Returns the class component.
     */
    public static ComponentName getComponent(Context context) {
	final String name = AlertKilledService.class.getName();
	return new ComponentName(context.getPackageName(), name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	Log.v(TAG, "onHandleIntent(" + intent.toUri(0) + ")");
	if (AlertKilledReceiver.isUnknownAction(intent.getAction())) {
	    Log.v(TAG, "Unknown intent, bail.");
	} else {
	    // parse parameters here 
	    final Alarm alarm = AlertKilledReceiver.getAlarm(intent);
	    // -1 when the extra is missing. The value goes to the notification unchanged.
	    final int killedTimeout = AlertKilledReceiver.getKilledTimeout(intent);
	    if (alarm != null) {
		killAlarm(alarm, killedTimeout);
	    } else {
		Log.v(TAG, "Ignoring empty intent, bail.");
	    }
	}
	// Runs on every path, so the receiver's wake lock is always released.
	AlertKilledReceiver.completeWakefulIntent(intent);
    }

    private void killAlarm(Alarm alarm, int killedTimeout) {
	final Alarm current = new Alarm(alarm);
	// SHARED needs both a sleep record and phase tracking. Every other alarm ends in NONE.
	if (current.sleepRecordId != 0L && current.sleepMode.isPhaseEnabled()) {
	    current.state = AlarmState.SHARED;
	} else {
	    current.state = AlarmState.NONE;
	}
	// update alarm here 
	if (!alarm.equals(current)) {
	    // Written only when a field changed. The missed notification below is given current with
	    // its new state.
	    getContentResolver().update(current.getUri(), current.getChangedValues(alarm), null, null);
	}
	// show missed alarm notification here 
	AlarmNotifications.showMissedNotification(this, current, killedTimeout);
	// stop sound and remove alerts
	stopService(WakeUpMusicService.getWakeUpIntent(this, current));
	sendBroadcast(AlertActivity.createFinishIntent());
	// send analytic events here
	if (!current.wasStartedRecently()) {
	    // Sent only when wasStartedRecently() is false. AlarmDisableService and
	    // AlertDismissService send the same events.
	    AnalyticsTracker.sendCrmEvent(this, 307, new CrmTrackParam[0]);
	    UserAccountManager
		    .getInstance()
		    .getCrmManager()
		    .saveUserAttributes(new CrmUserAttributeOp[] {
			    new TotalSleepsUserAttribute().increase().build(),
			    new SleepModesUserAttribute(current.sleepMode.type.getModeKey()).increase().build() });
	}
    }
}
