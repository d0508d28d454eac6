/*
 * Handles the disable-alarm intent. It works on a copy of the given alarm and looks at how long
 * ago the alarm was started. A run longer than 330 seconds keeps its sleep record, closes it with
 * an end date and requests a backend sync; a shorter run deletes the record. Only the alarm
 * columns that changed are written back. It then cancels the alert and notification, stops the
 * recording and chill-out services, and sends the stop analytics.
 */
package com.dravitro.smartalarm.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.dravitro.backend.attributes.SleepModesUserAttribute;
import com.dravitro.backend.attributes.TotalSleepsUserAttribute;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.util.AlarmNotifications;
import com.dravitro.smartalarm.util.AlarmScheduler;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.TimeFormatter;

/**
 * Disables the alarm specified by the intent: closes or deletes its sleep
 * record, updates the alarm, cancels its alert and notification and stops the
 * related services.
 * 
 * @see AlarmEnableService
 * @see Alarm
 * @see AlarmScheduler
 * @see AlarmNotifications
 */
public class AlarmDisableService extends IntentService {

    private static final String TAG = AlarmDisableService.class.getSimpleName();

    /**
     * The name passed to IntentService names its worker thread; intents are handled one at a time
     * on that thread.
     */
    public AlarmDisableService() {
	super(TAG);
    }

    /**
     * Builds a disable alarm intent.
     * 
     * @param alarm the alarm to pick and disable.
     * @return the disable alarm intent.
     */
    public static Intent createIntent(Context context, Alarm alarm) {
	// The action string and extra key must match the ones onHandleIntent checks, or the intent is
	// ignored.
	return new Intent(context, AlarmDisableService.class)
		.setAction("com.dravitro.smartalarm.googleplay.free.action.ALARM_DISABLE")
		.putExtra("intent.extra.ALARM", alarm);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	Log.v(TAG, "onHandleIntent(" + intent.toUri(0) + ")");
	// The literal is compared first, so an intent with a null action is logged and ignored instead
	// of throwing.
	if ("com.dravitro.smartalarm.googleplay.free.action.ALARM_DISABLE".equals(intent.getAction())) {
	    // parse intent parameters here 
	    final Alarm alarm = intent.getParcelableExtra("intent.extra.ALARM");
	    // An intent without the alarm extra is dropped silently.
	    if (alarm != null) {
		disableAlarm(alarm);
	    }
	} else {
	    Log.v(TAG, "Unknown intent, bail.");
	}
    }

    private void disableAlarm(Alarm alarm) {
	// The copy is needed because the original alarm stays unchanged for the equals test and the
	// getChangedValues diff below.
	final Alarm current = new Alarm(alarm);
	// Whole seconds since the alarm started. For example, starting at 22:00:00 and disabling at
	// 22:06:00 gives 360.
	final long t = (System.currentTimeMillis() - current.dateStarted.toMillis(false)) / 1000L;
	// For 360, the record is kept and closed. For 300, the record is deleted and the alarm is
	// detached from it.
	if (t > 330L) {
	    if (current.sleepMode.isPhaseEnabled()) {
		current.state = AlarmState.SHARED;
	    } else {
		current.state = AlarmState.NONE;
	    }
	    final Time time = TimeFormatter.now();
	    final ContentValues values = new ContentValues();
	    // Only the end_date column of the sleep record is written.
	    ContentValuesHelper.putTime(values, "end_date", time);
	    getContentResolver().update(SleepRecordTable.getItemUri(current.sleepRecordId), values, null, null);
	    // The sync is requested only when a record is kept.
	    UserAccountManager.getInstance().requestSync(new SyncAdapter.SyncRequestBuilder()
		    .enableFetchBackendSetting()
		    .build());
	} else {
	    getContentResolver().delete(SleepRecordTable.getItemUri(current.sleepRecordId), null, null);
	    current.state = AlarmState.NONE;
	    // A value of 0 means the alarm no longer points at the deleted row.
	    current.sleepRecordId = 0L;
	}
	// update values
	if (!alarm.equals(current)) {
	    // Nothing is written when neither the state nor the record id changed.
	    getContentResolver().update(current.getUri(), current.getChangedValues(alarm), null, null);
	}
	if (current.sleepMode.isAlarmModeEnabled()) {
	    // The alert and notification exist only when alarm mode is enabled, so they are cancelled
	    // only in that case.
	    AlarmScheduler.disableAlarmAlert(this, true);
	    AlarmNotifications.cancelAlarmNotification(this, current);
	}
	// tell the record service to stop
	if (current.sleepMode.isPhaseEnabled() || current.sleepMode.isNoiseEnabled()) {
	    // The record service is told to stop through startService with a stop intent, so it
	    // handles the stop as a command.
	    startService(RecordService.getStopIntent(this));
	}
	if (current.chillOut.enabled) {
	    stopService(ChillOutMusicService.createStopIntent(this));
	}
	// send crm analytics events for alarm stop
	if (!current.wasStartedRecently()) {
	    // Event 307 and the two attribute increments are sent only when wasStartedRecently is
	    // false.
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
