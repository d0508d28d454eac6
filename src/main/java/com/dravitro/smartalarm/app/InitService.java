package com.dravitro.smartalarm.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.dravitro.backend.attributes.SleepModesUserAttribute;
import com.dravitro.backend.attributes.TotalSleepsUserAttribute;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.util.AlarmNotifications;
import com.dravitro.smartalarm.util.AlarmScheduler;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.TimeFormatter;

import java.util.List;

/**
 * Intents are handled one at a time on a worker thread. Every path must call
 * completeWakefulIntent(), or the receiver's wake lock stays held.
 */
public class InitService extends IntentService {
    private static final String TAG = InitService.class.getSimpleName();

    public InitService() {
        super(TAG);
    }
    
    public static ComponentName createComponentName(Context context) {
        return new ComponentName(context.getPackageName(), InitService.class.getName());
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should not call
     * {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent(" + intent.toUri(0) + ")");
        
        String action = intent.getAction();
        
        if (InitReceiver.isUnknownAction(action))
        {
        	Log.v(TAG, "Unknown intent, bail.");
        	
        	// release wake lock
        	InitReceiver.completeWakefulIntent(intent);
        	
        	return;
        }
        
        if (Intent.ACTION_BOOT_COMPLETED.equals(action))
        {
        	// Reschedule next alarm.
            List<Alarm> alarms = AlarmContract.queryAlarms(
                    this.getContentResolver(), AlarmContract.enabledUri());
            
            // After boot only the first alarm returned is checked. Its session falls due at the
            // first hh:mm after the start, or at the snooze time when that is later: once that has
            // passed the session is closed, before it the alert is armed again.
            if (!alarms.isEmpty())
            {
            	Time now = TimeFormatter.now();
            	
            	Alarm alarm = alarms.get(0); // first alarm
            	
            	Time due = new Time(alarm.dateStarted);
            	if (alarm.hour < due.hour || (alarm.hour == due.hour && alarm.minutes <= due.minute))
            	{
            		due.monthDay++;
            	}
            	due.hour = alarm.hour;
            	due.minute = alarm.minutes;
            	due.second = 0;
            	due.normalize(false);
            	
                if ((alarm.dateSnoozed.after(due) ? alarm.dateSnoozed : due).before(now))
            	{
                	rescheduleAlarm(alarm);
            	}
                else if (alarm.sleepMode.isAlarmModeEnabled())
                {
                	AlarmScheduler.setAlarm(this, alarm);
                }
            }
        }
        else
        {
        	// reset
        	Alarm alarm = AlarmContract.queryNextAlarm(this.getContentResolver());
        	
            // Other actions reschedule the next alarm, or disable the alert when there is none.
            if (alarm != null)
            {
            	AlarmScheduler.setAlarm(this, alarm);
            }
            else
            {
            	AlarmScheduler.disableAlarmAlert(this, true);
            }
        }
        
        // release wake lock
        InitReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * Closes a sleep session left open by the reboot. For example, a start 600 s ago exceeds 330,
     * so the record gets end_date now and the state becomes SHARED. A start 300 s ago deletes the
     * record and clears sleepRecordId.
     */
    private void rescheduleAlarm(Alarm alarm) {
    	Alarm updatedAlarm = new Alarm(alarm);
		
		if (updatedAlarm.sleepRecordId != 0 && (updatedAlarm.sleepMode.isPhaseEnabled() || updatedAlarm.sleepMode.isNoiseEnabled())) {
			// Elapsed time in whole seconds.
			long timeSince = (System.currentTimeMillis() - updatedAlarm.dateStarted.toMillis(false)) / 1000;
			
			if (timeSince > 330) {
				ContentValues values = new ContentValues();
				
				ContentValuesHelper.putTime(values, "end_date", TimeFormatter.now());

				getContentResolver().update(SleepRecordTable.getItemUri(updatedAlarm.sleepRecordId), values, null, null);

				updatedAlarm.state = AlarmState.SHARED;
			} else {
				getContentResolver().delete(SleepRecordTable.getItemUri(updatedAlarm.sleepRecordId), null, null);

				updatedAlarm.state = AlarmState.NONE;
				updatedAlarm.sleepRecordId = 0;
			}
		}
		else
		{
			updatedAlarm.state = AlarmState.NONE;
		}
		
		// Only changed columns are written, and nothing is written if the copy equals the
		// original.
		if (!alarm.equals(updatedAlarm))
    	{
    		getContentResolver().update(updatedAlarm.getUri(), updatedAlarm.getChangedValues(alarm), null, null);
    	}

		if (updatedAlarm.sleepMode.isAlarmModeEnabled())
		{
	        AlarmScheduler.disableAlarmAlert(this, true);
	    	AlarmNotifications.cancelAlarmNotification(this, updatedAlarm);
		}
		

		// Only sessions kept as SHARED increment the sleep counters.
		if (updatedAlarm.state == AlarmState.SHARED)
    	{
    		// record sleep
    		UserAccountManager.getInstance().getCrmManager().saveUserAttributes(new CrmUserAttributeOp[] {
    			new TotalSleepsUserAttribute().increase().build()
    			, new SleepModesUserAttribute(updatedAlarm.sleepMode.type.getModeKey()).increase().build()});
    	}
	}
}
