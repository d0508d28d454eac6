/*
 * Runs either a sleep recording or a placement test on top of one SensorMonitor. A recording
 * builds a MotionDetector whose sleep phases go to a PhaseWriter, which stores them through the
 * content resolver and keeps the sleep record's totals current. A test builds a detector whose
 * level callbacks come back here and are broadcast locally when the level changes. Both start
 * methods do nothing while the monitor holds its thread, so only one session runs at a time.
 * stopAsync ends a recording after queued samples are processed, while stop halts the sensors at
 * once.
 */
package com.dravitro.smartalarm.motion;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.dravitro.smartalarm.constants.SleepPhaseType;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.ui.fragment.SettingsFragment;
import com.dravitro.smartalarm.util.AlarmScheduler;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.TimeFormatter;

public class SleepRecorder implements MotionDetector.LevelListener {
    private static final String TAG = SleepRecorder.class.getSimpleName();

    /**
     * One static intent is reused for every level broadcast, and its extra is overwritten before
     * each send.
     */
    private static final Intent testEvent = new Intent("com.dravitro.smartalarm.googleplay.free.action.TEST_EVENT");

    private final DataLogger logger;
    private volatile MotionDetector detector;
    private volatile PhaseWriter phaseWriter;
    private volatile PlacementLevel level;
    private SensorMonitor sensors;
    private final LocalBroadcastManager broadcaster;

    public SleepRecorder(Context context, DataLogger logger) throws SensorException {
        this.logger = logger;
        this.sensors = new SensorMonitor(context);
        this.broadcaster = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onLevel1() {
        sendLevel(PlacementLevel.LEVEL_1);
    }

    @Override
    public void onLevel2() {
        sendLevel(PlacementLevel.LEVEL_2);
    }

    @Override
    public void onLevel3() {
        sendLevel(PlacementLevel.LEVEL_3);
    }

    @Override
    public void onLevel4() {
        sendLevel(PlacementLevel.LEVEL_4);
    }

    @Override
    public void onLevel5() {
        sendLevel(PlacementLevel.LEVEL_5);
    }

    private void sendLevel(PlacementLevel level) {
        // Only changes are broadcast, so reporting LEVEL_2 twice in a row sends one broadcast. The
        // extra carries the ordinal, which PlacementLevel.fromIndex converts back.
        if (level == this.level)
            return;
        this.level = level;
        testEvent.putExtra("motion_test_level", this.level.ordinal());
        broadcaster.sendBroadcast(testEvent);
    }

    public void startRecording(Context context, Alarm alarm, SleepRecord record) {
        Log.i(TAG, "Start recording acceleration events");
        if (sensors.isRunning()) {
            Log.v(TAG, "Is recording, doing nothing.");
            return;
        }
        phaseWriter = new PhaseWriter(context, alarm, record);
        detector = new MotionDetector(128);
        // The writer is attached before the sensors start because analyze skips the sleep tracker
        // while no phase listener is set.
        detector.setPhaseListener(phaseWriter);
        try {
            // If no sensor source can be started, the exception is logged, no initial awake phase
            // is written and the logger is not opened.
            sensors.startSensors(detector);
            // The first phase is an awake phase starting now; PhaseWriter.writePhase closes it
            // when the next phase begins.
            phaseWriter.onAwake(System.currentTimeMillis());
            logger.open(context);
            // Samples processed before this assignment never reach the logger.
            detector.setRawListener(logger);
        } catch (SensorException e) {
            Log.e(null, null, e);
        }
    }

    public void stopAsync() {
        // finishRecording runs on the sensor executor after the samples already queued, so the
        // last phase is closed only after those samples are analyzed.
        sensors.stopAsync(new Runnable() {

            @Override
            public void run() {
                finishRecording();
            }
        });
    }

    private void finishRecording() {
        if (phaseWriter != null) {
            Time now = TimeFormatter.now();
            // The open phase's end is extended to now, and the record totals are updated before
            // the sensors stop.
            phaseWriter.updateEnd(now);
        }
        // This shuts down the executor that is running this method; the current task still
        // completes.
        sensors.stop();

        logger.close();
    }

    public void startTest(Context context) {
        // The test start is skipped while a recording or another test holds the monitor's thread.
        if (!sensors.isRunning()) {
            detector = new MotionDetector(16);
            detector.setLevelListener(this);
            try {
                sensors.startSensors(detector);
            } catch (SensorException exception) {
                // On failure, a local broadcast reports it and the detector's level listener is
                // removed.
                Intent intent = new Intent("com.dravitro.smartalarm.googleplay.free.action.TEST_FAILURE");
                broadcaster.sendBroadcast(intent);
                detector.setLevelListener(null);
            }
        }
    }

    /**
     * Stops the sensors without closing the last phase or the raw data file.
     */
    public void stop() {
        sensors.stop();
    }

    /**
     * Stores sleep phases for one sleep record and keeps the record's per-type counts, durations
     * and end date in step. Each new phase closes the previous one at its own start time.
     */
    public static final class PhaseWriter implements MotionDetector.SleepPhaseListener {

        private final Context context;
        private final ContentResolver resolver;
        private SleepPhase lastPhase;
        private final Alarm alarm;
        private final SleepRecord record;
        private final int offsetMinutes;

        public PhaseWriter(Context context, Alarm alarm, SleepRecord record) {
            this.context = context;
            this.alarm = alarm;
            this.record = record;
            this.resolver = context.getContentResolver();
            this.offsetMinutes = SettingsFragment.getWakeUpWindow(context);
        }

        @Override
        public void onAwake(long t) {
            writePhase(SleepPhaseType.SLEEP_PHASE_AWAKE, t);
        }

        @Override
        public void onLight(long t) {
            if (alarm.sleepMode.isBestPhaseMode()) {
                Time now = TimeFormatter.now();
                Time firstTriggerTime = new Time();
                // The wake-up window is multiplied by MINUTE_IN_MILLIS, so it is read in minutes.
                // For example, a next alarm at 07:00 with a 30 minute window gives 06:30: a light
                // phase detected at 06:45 calls snoozeAlarm, and one at 06:10 does not.
                firstTriggerTime.set(alarm.getNextAlarmTime().toMillis(false) - offsetMinutes * DateUtils.MINUTE_IN_MILLIS);
                firstTriggerTime.normalize(false);
                boolean needImmSound = firstTriggerTime.before(now);
                if (needImmSound) {
                    AlarmScheduler.snoozeAlarm(context, alarm);
                }
            }
            writePhase(SleepPhaseType.SLEEP_PHASE_LIGHT, t);
        }

        @Override
        public void onDeep(long t) {
            writePhase(SleepPhaseType.SLEEP_PHASE_DEEP, t);
        }

        public void writePhase(SleepPhaseType type, long startDate) {
            SleepPhase phase = new SleepPhase(record.id, type, startDate);
            // If the insert returns no URI, the new phase is discarded and the previous phase
            // stays open as lastPhase.
            Uri uri = resolver.insert(SleepPhaseTable.CONTENT_URI, phase.toContentValues());
            if (uri != null) {
                phase.id = ContentUris.parseId(uri);
                // The previous phase is closed at the new phase's start before being replaced.
                updateEnd(phase.startDate);
                lastPhase = phase;
            }
        }

        public void updateEnd(Time endDate) {
            if (lastPhase != null) {
                if (lastPhase.endDate == null) {
                    lastPhase.endDate = new Time();
                }
                // The end date only moves forward: an endDate earlier than the stored one leaves
                // it unchanged, but the row and record are still updated.
                if (lastPhase.endDate.before(endDate)) {
                    lastPhase.endDate.set(endDate);
                }
                resolver.update(lastPhase.getUri(), lastPhase.toContentValues(), null, null);
                updateRecord(lastPhase);
            }
        }

        private void updateRecord(SleepPhase phase) {
            // Adds one to the count and the phase's duration to the total for the phase's type.
            switch (phase.type) {
                case SLEEP_PHASE_DEEP:
                    this.record.deepPhases.count++;
                    this.record.deepPhases.durationSeconds += phase.getDurationSeconds();
                    break;
                case SLEEP_PHASE_LIGHT:
                    this.record.lightPhases.count++;
                    this.record.lightPhases.durationSeconds += phase.getDurationSeconds();
                    break;
                case SLEEP_PHASE_AWAKE:
                    this.record.awakePhases.count++;
                    this.record.awakePhases.durationSeconds += phase.getDurationSeconds();
                    break;
            }
            // The record end date moves forward to the phase end when that is later. Then end_date
            // and all three buckets are written in one update.
            if (record.endDate.before(phase.endDate))
                record.endDate.set(phase.endDate);
            ContentValues v = new ContentValues();
            ContentValuesHelper.putTime(v, "end_date", record.endDate);
            record.deepPhases.putValues(v);
            record.lightPhases.putValues(v);
            record.awakePhases.putValues(v);
            resolver.update(record.getUri(), v, null, null);
        }
    }
}
