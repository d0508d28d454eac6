/*
 * Plays one audio source at a time in a started service driven by two private actions, play and
 * pause. PlaybackController builds those intents for callers. It mirrors the service's state from
 * local broadcasts that the service sends through PlaybackReceiver's static helpers when
 * preparation starts, playback starts or stops, or an error occurs. The single MediaPlayer is
 * prepared asynchronously and started in onPrepared, while currentUri and paused record what is
 * loaded. StopHandler stops the service a minute after playback stops or pauses, and a resume or a
 * prepared start cancels that shutdown.
 */
package com.dravitro.smartalarm.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Сервис для проигрывания отдельного музыкального файла. Если тип файла, путь или другие настройки изменились, то
 * воспроизведение текущего файла прерывается.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private static final String ACTION_PLAY_MUSIC = "com.dravitro.smartalarm.googleplay.free.action.PLAY_MUSIC";

    private static final String ACTION_PAUSE_MUSIC = "com.dravitro.smartalarm.googleplay.free.action.PAUSE_MUSIC";

    private static final String EXTRA_LOOPING = "intent.extra.IS_LOOPING";

    /**
     * When false, a play request for the URI already loaded keeps the current playback instead of
     * starting it over; the service reads a missing extra as true, so such intents always restart.
     */
    private static final String EXTRA_RESTART_SAME_MUSIC = "intent.extra.RESTART_SAME_MUSIC";

    private StopHandler stopHandler;

    private MediaPlayer player;

    /**
     * Текущая проигрываемая композиция.
     */
    private Uri currentUri;

    /**
     * True only between a pause and the next resume or stop; the player's own isPlaying is false
     * then, so this flag is what tells a paused track from an idle player.
     */
    private boolean paused = false;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 60 * 1000 ms gives a one-minute grace period before an idle service stops itself; the
        // handler binds to the looper of the thread running onCreate.
        stopHandler = new StopHandler(this, 60 * 1000);

        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (ACTION_PLAY_MUSIC.equals(action)) {
            handlePlayIntent(intent);
        } else if (ACTION_PAUSE_MUSIC.equals(action)) {
            pausePlayback();
        }

        // Not sticky: if the process is killed, the system does not recreate the service until
        // another play or pause intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.stop();
        player.reset();
        player.release();

        super.onDestroy();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Reached once prepareAsync from startPlayback finishes; the pending shutdown is cancelled
        // here because music is now audible.
        player.start();
        PlaybackReceiver.sendPlaybackState(this, true);
        stopHandler.cancelStop();
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // Called at the natural end of a non-looping track and also after onError, so either way
        // the player is reset and the one-minute shutdown is scheduled.
        stopPlayback();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Log.e(null, String.format("Error playing music. what=%d, extra=%d", what, extra));

        // Listeners get an error event first and then, through the completion call that follows, a
        // stopped state.
        PlaybackReceiver.sendError(this);

        // Returning false makes the player call OnCompletionListener#onCompletion(MediaPlayer) as well.
        return false;
    }

    /**
     * Trace with restartSameMusic false: the same URI while paused resumes where it left off, and
     * the same URI while playing only logs. With restart true, or with a different URI, the player
     * is first stopped and reset, which clears paused, so the new source starts from the
     * beginning. An intent with no data only resumes a paused track and is otherwise ignored.
     */
    private void handlePlayIntent(final Intent intent) {
        final boolean uriNotNull = intent.getData() != null;

        if (uriNotNull) {
            final Uri newUri = intent.getData();
            final boolean restartSameMusic = intent.getBooleanExtra(EXTRA_RESTART_SAME_MUSIC, true);

            boolean sameMusic = currentUri != null && currentUri.equals(newUri);
            // Counts a paused track as active, so switching away from a paused track also resets
            // the player.
            final boolean playing = player.isPlaying() || paused;

            if (playing && (restartSameMusic || !sameMusic)) {
                stopPlayback();
            }

            if (paused) {
                resumePlayback();
            } else if (player.isPlaying()) {
                Log.v(null, String.format("Player has already played same music %s", newUri));
            } else {
                startPlayback(newUri, intent.getBooleanExtra(EXTRA_LOOPING, false));
            }
        } else if (paused) {
            resumePlayback();
        }
    }

    private void stopPlayback() {
        currentUri = null;
        player.stop();
        player.reset();
        paused = false;

        PlaybackReceiver.sendPlaybackState(this, false);
        stopHandler.scheduleStop();
    }

    private void pausePlayback() {
        // Pausing is a no-op unless the player is actually playing, so a pause while preparing or
        // idle sends no state change and schedules no shutdown.
        if (player.isPlaying()) {
            player.pause();
            paused = true;

            PlaybackReceiver.sendPlaybackState(this, false);
            stopHandler.scheduleStop();
        }
    }

    private void resumePlayback() {
        if (paused) {
            player.start();
            paused = false;

            PlaybackReceiver.sendPlaybackState(this, true);
            stopHandler.cancelStop();
        }
    }

    /**
     * Preparing is broadcast before the source is set, so listeners see it even when setDataSource
     * then throws and an error follows. currentUri is recorded only after prepareAsync has been
     * issued without an exception.
     */
    private void startPlayback(final Uri uri, final boolean looping) {
        try {
            PlaybackReceiver.sendPreparing(this);
            player.setDataSource(this, uri);
            player.setLooping(looping);
            player.prepareAsync();
            currentUri = uri;
        } catch (Exception e) {
            Log.e(null, "Error playing music " + uri, e);
            PlaybackReceiver.sendError(this);
        }
    }

    /**
     * Управляет запуском и остановкой проигрывания мелодий. Предоставляет подписку на нотификации о возможных ошибках.
     */
    public static class PlaybackController implements MusicService.PlaybackListener {

        private final Context context;

        private final PlaybackReceiver receiver;

        private PlaybackListener listener;

        /**
         * Mirrors the service as last reported: onPreparing sets this true and playing false, and
         * any state or error event clears it.
         */
        private boolean paused = false;

        /**
         * Set true by play and false by pause before the service replies; the next broadcast
         * overwrites it.
         */
        private boolean playing = false;

        private boolean looping = false;

        /**
         * Sent with every play request; false means repeating play for the track already loaded
         * does not restart it.
         */
        private boolean restartSameMusic = false;

        public PlaybackController(final Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must be not null!");
            }
            this.context = context;
            receiver = new PlaybackReceiver(this);
        }

        public PlaybackController setRestartSameMusic(final boolean restartSameMusic) {
            this.restartSameMusic = restartSameMusic;
            return this;
        }

        public PlaybackController setListener(final PlaybackListener listener) {
            this.listener = listener;
            return this;
        }

        public void play() {
            play(null);
        }

        public void play(final Uri uri) {
            playing = true;
            paused = false;
            final Intent intent = createIntent();
            intent.setAction(MusicService.ACTION_PLAY_MUSIC);

            if (uri != null) {
                intent.setData(uri);
            }

            intent.putExtra(MusicService.EXTRA_LOOPING, looping);
            intent.putExtra(MusicService.EXTRA_RESTART_SAME_MUSIC, restartSameMusic);
            context.startService(intent);
        }

        public void pause() {
            playing = false;
            paused = false;
            final Intent intent = createIntent();
            intent.setAction(MusicService.ACTION_PAUSE_MUSIC);
            context.startService(intent);
        }

        /**
         * Chooses by the locally mirrored flag, so the result is only as fresh as the broadcasts
         * received since register.
         */
        public void playOrPause(final Uri uri) {
            if (playing) {
                pause();
            } else {
                play(uri);
            }
        }

        public boolean isPlaying() {
            return playing;
        }

        public boolean isPaused() {
            return paused;
        }

        /**
         * State events reach this controller and its listener only while registered; outside that
         * window the playing and paused flags keep their last values.
         */
        public void register() {
            final IntentFilter filter = new IntentFilter(PlaybackReceiver.playbackAction);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }

        private Intent createIntent() {
            return new Intent(context, MusicService.class);
        }

        @Override
        public void onPlaybackStateChanged(final boolean isMusicPlaying) {
            playing = isMusicPlaying;
            paused = false;
            if (listener != null) {
                listener.onPlaybackStateChanged(isMusicPlaying);
            }
        }

        @Override
        public void onError() {
            paused = false;
            playing = false;
            if (listener != null) {
                listener.onError();
            }
        }

        @Override
        public void onPreparing() {
            paused = true;
            playing = false;
            if (listener != null) {
                listener.onPreparing();
            }
        }

    }

    /**
     * Carries service-to-controller events as local broadcasts on one action. Each send helper
     * puts exactly one of the three extras, and onReceive dispatches on whichever key is present,
     * checking the play state first.
     */
    private static class PlaybackReceiver extends BroadcastReceiver {

        private static final String playbackAction = "com.dravitro.smartalarm.googleplay.free".concat(".ACTION_PLAYBACK");

        private static final String EXTRA_ERROR = "intent.extra.STATE_ERROR";

        private static final String EXTRA_PREPARING = "intent.extra.STATE_PREPARING";

        private static final String EXTRA_IS_PLAYING = "intent.extra.STATE_IS_PLAYING";

        private final PlaybackListener listener;

        protected PlaybackReceiver(final PlaybackListener listener) {
            this.listener = listener;
        }

        private static void sendPlaybackState(final Context context, final boolean isMusicPlaying) {
            final Intent stateIntent = new Intent(playbackAction)
                    .putExtra(EXTRA_IS_PLAYING, isMusicPlaying);
            LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
        }

        private static void sendError(final Context context) {
            final Intent errorIntent = new Intent(playbackAction).putExtra(EXTRA_ERROR, true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent);
        }

        private static void sendPreparing(final Context context) {
            final Intent preparingIntent = new Intent(playbackAction).putExtra(EXTRA_PREPARING, true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(preparingIntent);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle == null) {
                // The three send helpers always add an extra, so an intent on this action without
                // extras is treated as an unknown event and rejected.
                throw new IllegalArgumentException("Undefined playback event!");
            }

            if (bundle.containsKey(EXTRA_IS_PLAYING)) {
                listener.onPlaybackStateChanged(bundle.getBoolean(EXTRA_IS_PLAYING));
            } else if (bundle.containsKey(EXTRA_ERROR)) {
                listener.onError();
            } else if (bundle.containsKey(EXTRA_PREPARING)) {
                listener.onPreparing();
            }
        }

    }

    public interface PlaybackListener {

        /**
         * Изменено состояние проигрывания.
         *
         * @param isPlaying {@code true}, если в данный момент музыка не останавливается
         */
        void onPlaybackStateChanged(boolean isPlaying);

        /**
         * Вызывается, пока файл готовится к воспроизведению.
         */
        void onPreparing();

        /**
         * Произошла ошибка при воспроизведении.
         */
        void onError();

    }

    /**
     * При остановке аудиофайла планируется убийство сервиса с настраиваемой задержкой. Если не сбросить планируемую
     * задачу, то {@link MusicService} остановится после того, как сработает таймаут. Так же необходимо корректно
     * обрабатывать {@link Context}, это должен быть {@link Context#getApplicationContext() глобальный Context}.
     */
    private static final class StopHandler extends Handler {
        private final long delayMillis;
        private final Context context;

        private StopHandler(final Context context, final long delayMillis) {
            this.context = context.getApplicationContext();
            this.delayMillis = delayMillis;
        }

        /**
         * Cancelling first keeps at most one pending stop, so each pause or stop pushes the
         * deadline back rather than stacking; a pause at 0 s followed by a stop at 30 s shuts the
         * service down at 90 s.
         */
        private void scheduleStop() {
            cancelStop();
            final Message stopMessage = new Message();
            stopMessage.what = 1;
            sendMessageDelayed(stopMessage, delayMillis);
        }

        private void cancelStop() {
            removeMessages(1);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what != 1) {
                throw new IllegalArgumentException("Undefined message id " + msg.what);
            }

            // Stopping the service leads to onDestroy, which stops and releases the player.
            context.stopService(new Intent(context, MusicService.class));
        }
    }

}
