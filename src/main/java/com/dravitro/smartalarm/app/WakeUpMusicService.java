/*
 * Plays the sound of a fired alarm until it is stopped, its duration runs out or the call state
 * changes. onStartCommand reads the Alarm extra and calls play. play picks a source (the alarm's
 * track, the system default alert, a quiet in-call sound or a bundled fallback), loops it on the
 * alarm stream and schedules a timeout message. The timeout message and the phone-state listener
 * both broadcast an alarm-killed event with the minutes played and stop the service; onDestroy
 * stops the player and unregisters the listener.
 */
package com.dravitro.smartalarm.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;

import java.io.IOException;

/**
 * Производит воспроизведение сигнала сработавшего будильника. Необходимо вешать глобальный {@link PhoneStateListener}
 * для остановки звука, триггеренного пришедшим звонком на устройство.
 */
public class WakeUpMusicService extends Service {

    private static final String EXTRA_ALARM = "action.extra.ALARM";

    private static final String logTag = WakeUpMusicService.class.getSimpleName();

    private TelephonyManager telephonyManager;

    private MediaPlayer player;

    private Alarm alarm;

    /**
     * Wall-clock time at which play finished its setup; timeoutInMinutes measures from it.
     */
    private long alarmStartTime;

    /**
     * True from the end of play until stopPlaying; it guards player teardown but not removal of
     * the timeout message.
     */
    private boolean playing = false;

    /**
     * Call state sampled just after play starts; only a move from it to another non-idle state
     * ends the alarm.
     */
    private int callState;

    public static Intent getWakeUpIntent(final Context ctx, final Alarm ginalAlarm) {
        return getWakeUpIntent(ctx).putExtra(EXTRA_ALARM, ginalAlarm);
    }

    public static Intent getWakeUpIntent(final Context ctx) {
        return new Intent(ctx, WakeUpMusicService.class)
                .setAction("com.dravitro.smartalarm.googleplay.free.action.WAKE_UP");
    }

    /**
     * Message 1000 is the duration timeout, and its obj carries the alarm that was playing, so the
     * broadcast names that alarm. The handler uses the looper of the thread that constructs the
     * service.
     */
    private Handler alarmHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1000: {
                    Log.v(logTag, "Alarm killer triggered");
                    sendAlarmKilledBroadcast((Alarm) msg.obj);
                    stopSelf();
                    break;
                }
            }
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        Log.d(logTag, "onStartCommand(" + (intent == null ? "null" : intent.toUri(0)) + ", " + startId + ')');

        if (intent == null) {
            Log.v(logTag, "Broken intent, stopping...");
            stopSelf();
            return START_NOT_STICKY;
        }

        // A new start command replaces the stored alarm, and play then stops whatever was sounding
        // before.
        alarm = intent.getParcelableExtra(EXTRA_ALARM);

        if (alarm == null) {
            Log.v(logTag, "Empty intent, stopping...");
            stopSelf();
            return START_NOT_STICKY;
        }

        play();
        // Read after play, so a call already in progress becomes the baseline and does not itself
        // stop the alarm.
        callState = telephonyManager.getCallState();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        telephonyManager.listen(phoneStateListener, 0);
    }

    /**
     * Play the alarm alert.
     */
    private void play() {
        Log.v(logTag, "play()");
        // Releases any earlier player and cancels the previous timeout, so a repeated start leaves
        // neither two players nor two timeouts.
        stopPlaying();

        final Alarm.WakeUp wakeUp = alarm.wakeUp;
        if (wakeUp.isSilent()) {
            Log.v(logTag, "Is silent, stopping...");
            stopSelf();
            return;
        }

        Uri alert = wakeUp.musicTrackUri;
        final int alarmDuration = wakeUp.duration;

        // Fall back on the default alarm if the database does not have an
        // alarm stored.
        if (alert == null) {
            alert = Settings.System.DEFAULT_ALARM_ALERT_URI;
            Log.v(logTag, "Using default alarm: " + alert);
        }

        Log.v(logTag, "play() " + alarm.alarmId + " alert " + alert);
        player = new MediaPlayer();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                Log.e(logTag, "Error occurred while playing audio.");
                mp.stop();
                mp.release();
                // The error path releases the player itself; clearing the field keeps stopPlaying
                // from touching the released instance.
                player = null;
                return true;
            }
        });

        try {
            // Check if we are in a call. If we are, use the in-call alarm
            // resource at a low volume to not disrupt the call.
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                Log.v(logTag, "Using the in-call alarm");
                player.setVolume(0.125f, 0.125f);
                setRawDataSource(getResources(), player, R.raw.alert_in_call);
            } else {
                player.setDataSource(WakeUpMusicService.this, alert);
            }

            startAlert(player);
        } catch (Exception e) {
            // Use the fallback ringtone.
            Log.v(logTag, "Using the fallback ringtone");
            try {
                // Must reset the media player to clear the error state.
                player.reset();
                setRawDataSource(getResources(), player, R.raw.alert_fallback_ring);
                startAlert(player);
            } catch (Exception e2) {
                // At this point we just don't play anything.
                Log.e(logTag, "Failed to play fallback ringtone", e2);
            }
        }

        /* Start the alarm-killer */
        if (alarmDuration > 0) {
            Message msg = alarmHandler.obtainMessage(1000);
            msg.obj = alarm;
            alarmHandler.sendMessageDelayed(msg, alarmDuration * 60 * 1000L);
        }

        // Set even when nothing could be played, so stopPlaying still runs its teardown.
        playing = true;
        alarmStartTime = System.currentTimeMillis();
    }

    /**
     * Prepares the player on the alarm stream and starts looping playback.
     */
    private void startAlert(final MediaPlayer mediaPlayer) throws IOException, IllegalArgumentException, IllegalStateException {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mediaPlayer.setLooping(true);
        // Prepares synchronously on the calling thread; start runs only after prepare returns
        // without throwing.
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    /**
     * Sets a raw resource as the player's data source.
     */
    private void setRawDataSource(final Resources resources, final MediaPlayer mediaPlayer, final int rawResource) throws IOException {
        final AssetFileDescriptor afd = resources.openRawResourceFd(rawResource);
        if (afd != null) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once its offset and length have been handed to the player.
            afd.close();
        }
    }

    /**
     * Stops alarm audio and cancels the alarm killer.
     */
    private void stopPlaying() {
        Log.v(logTag, "stop()");

        if (playing) {
            playing = false;

            // Stop audio playing
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }

        // Stop the alarm alert time out
        alarmHandler.removeMessages(1000);
    }

    /**
     * Посылает событие об убийстве Alarm.
     */
    private void sendAlarmKilledBroadcast(final Alarm ginalAlarm) {
        final Intent intent = AlertKilledReceiver.createIntent(this, ginalAlarm, timeoutInMinutes());
        sendBroadcast(intent);
    }

    private int timeoutInMinutes() {
        // Rounds elapsed time to whole minutes: 150000 ms is 2.5 minutes, which Math.round makes
        // 3, and 89000 ms is about 1.48, which becomes 1.
        return (int) Math.round((System.currentTimeMillis() - alarmStartTime) / 60000d);
    }

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(final int state, final String number) {
            // If the alarm started while idle and a call then rings, the new state is neither idle
            // nor the baseline, so the alarm is reported killed and the service stops; a return to
            // idle never triggers this.
            if (state != TelephonyManager.CALL_STATE_IDLE && state != callState) {
                sendAlarmKilledBroadcast(alarm);
                stopSelf();
            }
        }
    };

}
