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
 * Handles the user dismissing the sounding alarm. The wake-up music is
 * stopped, the alarm notification is cancelled and the alert screen is
 * closed.
 * 
 * @see AlertDismissReceiver
 * @see WakeUpMusicService
 * @see AlarmNotifications
 * @see AlertActivity
 */
public class AlertDismissService extends IntentService {

    private static final String TAG = AlertDismissService.class.getSimpleName();

    public AlertDismissService() {
	super(TAG);
    }

    /**
     * Returns the class component.
     */
    public static ComponentName getComponent(Context context) {
	final String name = AlertDismissService.class.getName();
	return new ComponentName(context.getPackageName(), name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	Log.v(TAG, "onHandleIntent(" + intent.toUri(0) + ")");
	// Uses the receiver's action test, so both accept exactly one action.
	if (AlertDismissReceiver.isUnknownAction(intent.getAction())) {
	    Log.v(TAG, "Unknown intent, bail.");
	} else {
	    // parse parameters here 
	    final Alarm alarm = AlertDismissReceiver.getAlarm(intent);
	    if (alarm != null) {
		dismissAlarm(alarm);
	    } else {
		Log.v(TAG, "Ignoring empty intent, bail.");
	    }
	}
	// Runs on every path, including an unknown action and a missing alarm, so the receiver's wake
	// lock is always released.
	AlertDismissReceiver.completeWakefulIntent(intent);
    }

    private void dismissAlarm(Alarm alarm) {
	final Alarm current = new Alarm(alarm);
	// SHARED needs both a sleep record and phase tracking. Every other alarm ends in NONE.
	if (current.sleepRecordId != 0L && current.sleepMode.isPhaseEnabled()) {
	    current.state = AlarmState.SHARED;
	} else {
	    current.state = AlarmState.NONE;
	}
	// update alarm here 
	if (!alarm.equals(current)) {
	    // Written only when a field changed.
	    getContentResolver().update(current.getUri(), current.getChangedValues(alarm), null, null);
	}
	// stop sound and removes notification 
	stopService(WakeUpMusicService.getWakeUpIntent(this));
	AlarmNotifications.cancelAlarmNotification(this, current);
	// send alert activity finish 
	sendBroadcast(AlertActivity.createFinishIntent());
	// send analytic events here
	if (!current.wasStartedRecently()) {
	    // Sent only when wasStartedRecently() is false. AlarmDisableService and AlertKilledService
	    // send the same events.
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
