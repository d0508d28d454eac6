/*
 * Turns system audio broadcasts into commands for ChillOutMusicService. An unplugged headset
 * becomes a pause request, and media-button presses become stop, toggle, pause or play requests;
 * each is delivered by starting that service with the intent its matching factory method builds.
 * The static helpers give the component name, the explicit intent and the pending broadcast that
 * point media-button events at this receiver.
 */
package com.dravitro.smartalarm.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Инкапсулирует функциональность {@link BroadcastReceiver} для всех событий относящихся к воспроизведению {@link ChillOutMusicService}.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    private static final String logTag = MusicIntentReceiver.class.getSimpleName();

    public static ComponentName getComponentName(final Context ctx) {
        return new ComponentName(ctx, MusicIntentReceiver.class);
    }

    public static Intent getMediaButtonIntent(final Context ctx) {
        return new Intent(ctx, MusicIntentReceiver.class).setAction(Intent.ACTION_MEDIA_BUTTON);
    }

    /**
     * Request code 0 and no flags: repeated calls with an equal intent refer to the same pending
     * broadcast rather than creating distinct ones.
     */
    public static PendingIntent getMediaButtonPendingIntent(final Context ctx) {
        return PendingIntent.getBroadcast(ctx, 0, getMediaButtonIntent(ctx), 0);
    }

    /**
     * Обработка входящих событий: отключение наушников и нажатия медиа-кнопок.
     */
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        Log.v(logTag, "onReceive(" + intent.toUri(0) + ')');

        final String action = intent.getAction();
        // Only these two actions are acted on; a broadcast with any other action is ignored.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // если наушники выдернуть, просто останавлиать воспроизведение музыки с телефона на динамике
            ctx.startService(new Intent(ChillOutMusicService.createPauseIntent(ctx)));
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            handleMediaButton(ctx, intent);
        }
    }

    /**
     * Обработчик системных событий о нажатии медиа-кнопок (проигрывание, пауза, остановка).
     */
    private void handleMediaButton(final Context ctx, final Intent intent) {
        final KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        // Only the key-down half of a press is handled, so one press and its matching key-up issue
        // a single command instead of two.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    ctx.startService(new Intent(ChillOutMusicService.createStopIntent(ctx)));
                    break;

                // The headset hook button falls through to the play/pause toggle, so a
                // single-button headset toggles playback.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    ctx.startService(new Intent(ChillOutMusicService.createTogglePlaybackIntent(ctx)));
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    ctx.startService(new Intent(ChillOutMusicService.createPauseIntent(ctx)));
                    break;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    ctx.startService(new Intent(ChillOutMusicService.createPlayIntent(ctx)));
                    break;

                // Other keys, such as next or previous track, are ignored.
                default:
                    break;
            }
        }
    }

}
