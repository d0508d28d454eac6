/*
 * Records sleep data for an alarm in a started service, with static factories building the intents
 * that onStartCommand dispatches. A start stores the alarm, queries its sleep-record row through
 * an AsyncQueryHandler, moves the service to the foreground and holds a partial wake lock. When
 * the query returns, the motion recorder, the audio recorder or both are started, according to the
 * action and the alarm's sleep mode. A stop uses the same stored alarm to decide which recorders
 * to halt, then leaves the foreground and releases the wake lock.
 */
package com.dravitro.smartalarm.app;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepMode;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.audio.AudioEventRecorder;
import com.dravitro.smartalarm.motion.DataLogger;
import com.dravitro.smartalarm.motion.SensorException;
import com.dravitro.smartalarm.motion.SleepRecorder;
import com.dravitro.smartalarm.util.AlarmNotifications;

import java.util.List;

/**
 * Сервис для записи данных сна. Предоставляет возможности:
 * <ul>
 * <li>начала записи движения с датчиков и шума (startAlarm)</li>
 * <li>остановки записи (stopAlarm)</li>
 * <li>перезапуска записи для включённого будильника (reload)</li>
 * <li>тестовой записи с датчиков (startTest, stopTest)</li>
 * </ul>
 */
public class RecordService extends Service {

    private static final String logTag = RecordService.class.getSimpleName();

    private static final String ACTION_START_ALL = "com.dravitro.smartalarm.googleplay.free.action.START_ALL";

    private static final String ACTION_STOP = "com.dravitro.smartalarm.googleplay.free.action.STOP";

    private static final String ACTION_START_TEST = "com.dravitro.smartalarm.googleplay.free.action.START_TEST";

    private static final String ACTION_STOP_TEST = "com.dravitro.smartalarm.googleplay.free.action.STOP_TEST";

    private static final String ACTION_RELOAD = "com.dravitro.smartalarm.googleplay.free.action.RELOAD";

    private static final String ACTION_START_PHASE = "com.dravitro.smartalarm.googleplay.free.action.START_PHASE";

    private static final String ACTION_START_NOISE = "com.dravitro.smartalarm.googleplay.free.action.START_NOISE";

    private static final String EXTRA_ALARM = "intent.extra.ALARM";

    private PowerManager.WakeLock wakeLock;

    private AudioEventRecorder audioRecorder;

    /**
     * Stays null when SleepRecorder throws SensorException; every use checks for null, so the
     * service then records noise only.
     */
    private SleepRecorder sleepMonitor;

    /**
     * The last alarm passed to startAlarm. stopAlarm and the query callback both read it, so it is
     * set before any query is issued.
     */
    private Alarm alarm;

    private QueryHandler queryHandler;

    /**
     * Перезапускает запись для первого включённого будильника, например, после перезагрузки устройства.
     */
    public static Intent getReloadIntent(final Context context) {
        return createIntent(context).setAction(ACTION_RELOAD);
    }

    public static Intent getStartAllIntent(final Context context, final Alarm alarm) {
        return createIntent(context).setAction(ACTION_START_ALL).putExtra(EXTRA_ALARM, alarm);
    }

    public static Intent getStartPhaseIntent(final Context context, final Alarm alarm) {
        return createIntent(context).setAction(ACTION_START_PHASE).putExtra(EXTRA_ALARM, alarm);
    }

    public static Intent getStartNoiseIntent(final Context context, final Alarm alarm) {
        return createIntent(context).setAction(ACTION_START_NOISE).putExtra(EXTRA_ALARM, alarm);
    }

    public static Intent getStartTestIntent(final Context context) {
        return createIntent(context).setAction(ACTION_START_TEST);
    }

    public static Intent getStopTestIntent(final Context context) {
        return createIntent(context).setAction(ACTION_STOP_TEST);
    }

    public static Intent getStopIntent(final Context context) {
        return createIntent(context).setAction(ACTION_STOP);
    }

    private static Intent createIntent(final Context context) {
        return new Intent(context, RecordService.class);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(logTag, "onCreate()");
        super.onCreate();

        audioRecorder = new AudioEventRecorder();
        try {
            sleepMonitor = new SleepRecorder(this, new DataLogger(false));
        } catch (SensorException e) {
            // без датчиков запись движения недоступна
        }
        queryHandler = new QueryHandler(getContentResolver());
    }

    /**
     * Обработчик событий от других компонентов приложения к сервису, выполняет функции "крупных" диспетчеров действий:
     * <ul>
     * <li>перезапуск записи, например, на перезагрузке устройства;</li>
     * <li>начало записи (фазы сна, шума или всего сразу);</li>
     * <li>окончание записи;</li>
     * <li>начало и окончание тестовой записи.</li>
     * </ul>
     *
     * @param intent входящее событие, может быть {@code null}
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, final int srartId) {
        Log.i(logTag, "onStartCommand(" + (intent != null ? intent.toUri(0) : "null") + ')');

        // A null intent arrives when the system recreates this sticky service after killing it;
        // nothing is restarted in that case.
        if (intent == null) {
            Log.v(logTag, "No intent, bail.");
            return START_NOT_STICKY;
        } else {
            final String action = intent.getAction();

            switch (action) {
                case ACTION_RELOAD:
                    // Reload takes only the first enabled alarm the provider returns and starts it
                    // with the start-all action; the sleep mode still limits which recorders run.
                    final List<Alarm> alarms = AlarmContract.queryAlarms(getContentResolver(),
                            AlarmContract.enabledUri());
                    if (alarms.isEmpty()) {
                        Log.v(logTag, "Enabled Alarms not found, bail.");
                        return START_NOT_STICKY;
                    } else {
                        startAlarm(ACTION_START_ALL, alarms.get(0));
                    }
                    break;

                case ACTION_START_ALL:
                case ACTION_START_PHASE:
                case ACTION_START_NOISE:
                    // Phase, noise and start-all share this path; the action is passed on so the
                    // query token can select which recorders start.
                    final Alarm parcelableExtra = intent.getParcelableExtra(EXTRA_ALARM);
                    if (parcelableExtra == null) {
                        Log.v(logTag, "No Alarm in intent, bail.");
                        return START_NOT_STICKY;
                    }
                    startAlarm(action, parcelableExtra);
                    break;

                case ACTION_STOP:
                    stopAlarm();
                    break;

                case ACTION_START_TEST:
                    startTest();
                    break;

                case ACTION_STOP_TEST:
                    stopTest();
                    break;

                default:
                    return START_NOT_STICKY;
            }
        }

        // Sticky only after a command was handled; every bail-out above returns not-sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy()");
        // Runs even if nothing was recorded; with no stored alarm it only leaves the foreground
        // and releases the wake lock.
        stopAlarm();
        audioRecorder.release();
        super.onDestroy();
    }

    private void startAlarm(final String action, final Alarm alarm) {
        this.alarm = alarm;

        final SleepMode sleepMode = alarm.sleepMode;
        // An alarm with neither phase nor noise enabled is still stored, but nothing is queried,
        // no notification is shown and no wake lock is taken.
        if (!sleepMode.isPhaseEnabled() && !sleepMode.isNoiseEnabled()) {
            return;
        }

        switch (action) {
            case ACTION_START_ALL:
                queryHandler.queryStartAll();
                break;

            case ACTION_START_PHASE:
                queryHandler.queryStartPhase();
                break;

            case ACTION_START_NOISE:
                queryHandler.queryStartNoise();
                break;
        }

        // The query is asynchronous, so the foreground notification and wake lock are in place
        // before any recorder starts in onQueryComplete.
        startForeground(102, AlarmNotifications.buildRecordingNotification(this, alarm));
        updateWakeLock(true);
    }

    private void stopAlarm() {
        if (alarm != null) {
            final SleepMode sleepMode = alarm.sleepMode;
            // Decided by the stored alarm's sleep mode, with the same checks that guarded starting
            // each recorder.
            if (sleepMode.isPhaseEnabled() && sleepMonitor != null) {
                sleepMonitor.stopAsync();
            }

            if (sleepMode.isNoiseEnabled()) {
                audioRecorder.release();
            }
        }

        stopForeground(true);
        updateWakeLock(false);
    }

    private void startTest() {
        if (sleepMonitor != null) {
            sleepMonitor.startTest(this);
        }
    }

    private void stopTest() {
        if (sleepMonitor != null) {
            sleepMonitor.stop();
        }
    }

    /**
     * The lock is created on first use. The isHeld checks keep acquire and release paired, because
     * a default wake lock counts each acquire and would otherwise need as many releases.
     */
    private void updateWakeLock(final boolean fullWakeLock) {
        Log.v(null, "Setting CPU WL: " + fullWakeLock);
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RecordService");
        }
        // отключаем/включаем WL, только если его на самом деле нужно отключать/включать
        if (!fullWakeLock && wakeLock.isHeld()) {
            wakeLock.release();
        } else if (fullWakeLock && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Tokens tell onQueryComplete which recorders to start: 100 both, 101 motion only, 102 noise
     * only.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(final ContentResolver cr) {
            super(cr);
        }

        public void queryStartAll() {
            startQuery(100);
        }

        public void queryStartPhase() {
            startQuery(101);
        }

        public void queryStartNoise() {
            startQuery(102);
        }

        private void startQuery(final int token) {
            // Looks up the sleep record whose id the stored alarm carries, with no cookie,
            // selection or sort order.
            startQuery(token, null, SleepRecordTable.getItemUri(alarm.sleepRecordId),
                    SleepRecordTable.PROJECTION, null, null, null);
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            SleepRecord sleepRecord = null;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    sleepRecord = new SleepRecord(cursor);
                }
            } finally {
                // The cursor is closed in every case, after its first row, if any, has been copied
                // into a SleepRecord.
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (sleepRecord == null) {
                Log.v(logTag, "SleepRecord not found in database, bail.");
                return;
            }


            final SleepMode sleepMode = alarm.sleepMode;
            // Token 101 with phase enabled starts only the motion recorder even if noise is also
            // enabled; token 100 starts whichever of the two the sleep mode allows.
            if (sleepMode.isPhaseEnabled() && sleepMonitor != null && (token == 101 || token == 100)) {
                sleepMonitor.startRecording(RecordService.this, alarm, sleepRecord);
            }

            if (sleepMode.isNoiseEnabled() && (token == 102 || token == 100)) {
                audioRecorder.start(RecordService.this, sleepRecord);
            }
        }
    }

}
