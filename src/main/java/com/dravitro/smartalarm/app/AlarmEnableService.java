package com.dravitro.smartalarm.app;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.util.AlarmScheduler;
import com.dravitro.smartalarm.util.TimeFormatter;

/**
 * Enables the alarm specified by the intent: creates its sleep record, marks
 * the alarm enabled, schedules its alert and starts the related services.
 * 
 * @see AlarmDisableService
 * @see Alarm
 * @see SleepRecord
 * @see AlarmScheduler
 */
public class AlarmEnableService extends IntentService {

    private static final String TAG = AlarmEnableService.class.getSimpleName();

    public AlarmEnableService() {
	super(TAG);
    }

    /**
     * Builds an enable alarm intent.
     * 
     * @param alarm the alarm to pick and enable.
     * @return the enable alarm intent.
     */
    public static Intent createIntent(Context context, Alarm alarm) {
	// The action string must match the one onHandleIntent checks.
	return new Intent(context, AlarmEnableService.class)
		.setAction("com.dravitro.smartalarm.googleplay.free.action.ALARM_ENABLE")
		.putExtra("intent.extra.ALARM", alarm);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	Log.v(TAG, "onHandleIntent(" + intent.toUri(0) + ")");
	if ("com.dravitro.smartalarm.googleplay.free.action.ALARM_ENABLE".equals(intent.getAction())) {
	    // parse intent parameters here 
	    final Alarm alarm = intent.getParcelableExtra("intent.extra.ALARM");
	    if (alarm != null) {
		enableAlarm(alarm);
	    }
	} else {
	    Log.v(TAG, "Unknown intent, bail.");
	}
    }

    private void enableAlarm(Alarm alarm) {
	// create sleep record here 
	final Time time = TimeFormatter.now();
	final SleepRecord record = new SleepRecord(alarm, time);
	// If the insert returns no uri, nothing else happens: the alarm keeps its state and no alert
	// or service is started.
	final Uri uri = getContentResolver().insert(SleepRecordTable.CONTENT_URI, record.toContentValues());
	if (uri != null) {
	    final Alarm current = new Alarm(alarm);
	    current.state = AlarmState.ENABLED;
	    current.sleepRecordId = ContentUris.parseId(uri);
	    // Seconds are zeroed so the start falls on a whole minute. AlarmDisableService measures
	    // its 330 s threshold from this value.
	    current.dateStarted.setToNow();
	    current.dateStarted.second = 0;
	    current.dateStarted.normalize(false);
	    // The snooze time is reset to 0 ms.
	    current.dateSnoozed.set(0L);
	    current.dateSnoozed.normalize(false);
	    // update alarm
	    if (!alarm.equals(current)) {
		getContentResolver().update(current.getUri(), current.getChangedValues(alarm), null, null);
	    }
	    // schedule alarm here 
	    if (current.sleepMode.isAlarmModeEnabled()) {
		AlarmScheduler.setAlarm(this, current);
	    }
	    // init and start chill out music here 
	    if (current.chillOut.enabled) {
		// With chill-out music on, only phase tracking starts the record service, via the
		// start-phase intent. Recording alone starts nothing here.
		startService(ChillOutMusicService.createInitIntent(this, current));
		// start record service here 
		if (current.sleepMode.isPhaseEnabled()) {
		    startService(RecordService.getStartPhaseIntent(this, current));
		}
	    } else if (current.sleepMode.isPhaseEnabled() || current.sleepMode.isNoiseEnabled()) {
		// Without chill-out music, either mode starts the record service via the start-all intent.
		startService(RecordService.getStartAllIntent(this, current));
	    }

	}
    }
}
