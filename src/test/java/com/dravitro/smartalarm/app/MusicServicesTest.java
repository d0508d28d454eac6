/*
 * Exercises the app's music services. These are the chill-out player that a session starts before
 * sleep, the preview player the UI drives through MusicService.PlaybackController, and the service
 * that deletes a downloaded music bundle. Media buttons and the audio-becoming-noisy broadcast go
 * through MusicIntentReceiver, and each step is followed by settling the UI and running what
 * Device has queued. Time passes only through the main looper's idleFor, measured against the
 * one-minute length Device gives every media source.
 */
package com.dravitro.smartalarm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.sync.SyncSupport;
import com.dravitro.smartalarm.ui.HomeSupport;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicServicesTest extends DeviceTest {


    private MediaPlayer chillOutPlayer() {
        // Reads the service's private player by reflection; it is null when the service holds no
        // player.
        return ReflectionHelpers.getField(Device.service(ChillOutMusicService.class), "mediaPlayer");
    }

    private void press(int keyCode) throws Exception {
        // The explicit class delivers the key event to MusicIntentReceiver only, as a key-down
        // press.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MusicIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // The receiver's work is settled first, so any service it starts is in the queue that
        // runServices drains.
        HomeSupport.settle();
        Device.runServices();
    }

    @Test
    public void chillOutPlaysForItsDurationAnswersControlsThenHandsOverToRecording() throws Exception {
        ContentValues values = new ContentValues();
        // Turns on chill-out music and noise recording for a session two hours ahead.
        values.put("chill_out_music_enabled", 1);
        values.put("sleep_mode_noise", 1);
        Alarm alarm = Device.session(120, values);
        assertTrue(chillOutPlayer().isPlaying());
        assertEquals(DataSource.toDataSource(app, alarm.chillOut.musicTrackUri), shadowOf(chillOutPlayer()).getDataSource());
        // The first notification action shows the pause icon while music plays; later, the same
        // action resumes playback.
        assertEquals("the notification offers pause while playing", android.R.drawable.ic_media_pause,
                shadowOf(Device.service(ChillOutMusicService.class)).getLastForegroundNotification().actions[0].icon);

        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        // The pause and resume just before must not keep chill-out going past its duration: once
        // it has elapsed, the player is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(alarm.chillOut.duration));
        Device.runServices();
        assertNull("stopped after its duration, paused and resumed before", chillOutPlayer());

        // A play press after the timeout starts the player again.
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(chillOutPlayer().isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(chillOutPlayer().isPlaying());
        // The notification's play/pause action.
        shadowOf(Device.service(ChillOutMusicService.class)).getLastForegroundNotification().actions[0].actionIntent.send();
        HomeSupport.settle();
        Device.runServices();
        assertTrue(chillOutPlayer().isPlaying());
        // Unplugging headphones pauses the player without stopping the service.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setClass(app, MusicIntentReceiver.class));
        HomeSupport.settle();
        Device.runServices();
        assertFalse("headphones unplugged", chillOutPlayer().isPlaying());

        press(KeyEvent.KEYCODE_MEDIA_STOP);
        // After the stop press, a minute on the main looper passes before the service is checked
        // to be gone and the session's noise recording to be in the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Device.runServices();
        assertNull("chill-out ended", Device.service(ChillOutMusicService.class));
        assertTrue("noise recording runs", shadowOf(Device.service(RecordService.class)).getLastForegroundNotification() != null);
    }

    @Test
    public void thePreviewPlayerPlaysPausesAndStopsWhenIdle() throws Exception {
        final List<Boolean> states = new ArrayList<>();
        // The listener logs each playback state change and logs null for an error, so the list
        // shows both the order of events and any failure.
        MusicService.PlaybackController controller = new MusicService.PlaybackController(app).setListener(
                new MusicService.PlaybackListener() {
                    @Override
                    public void onPlaybackStateChanged(boolean isPlaying) {
                        states.add(isPlaying);
                    }

                    @Override
                    public void onError() {
                        states.add(null);
                    }

                    @Override
                    public void onPreparing() {
                    }
                });
        // The controller is registered before play so that no callback is missed, and unregistered
        // at the end.
        controller.register();
        controller.play(MusicTrack.getRawResourceUri(app, "music_a_new_day"));
        Device.runServices();
        assertTrue(controller.isPlaying());
        controller.pause();
        Device.runServices();
        assertFalse(controller.isPlaying());
        // Exactly one true then one false: no error and no repeated callbacks for one play and one
        // pause.
        assertEquals(Arrays.asList(true, false), states);
        // A paused preview service must stop itself after a minute of idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Device.runServices();
        assertNull("stopped when idle", Device.service(MusicService.class));
        controller.unregister();
    }

    @Test
    public void deletingABundleRemovesItsFilesAndMovesAlarmsToTheDefaultTrack() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // Syncs the catalogue from the backend and downloads the nature_sounds bundle, so its rain
        // track has a file on disk.
        SyncSupport.sync(SyncSupport.backendSync());
        MusicBundle nature = MusicBundles.queryByProductId(resolver, "nature_sounds");
        SyncSupport.download(resolver, nature);
        MusicTrack rain = MusicTracks.queryByProductId(resolver, "nature_rain");
        File file = rain.sourceInfo.path;
        assertTrue(file.exists());
        Alarm alarm = AlarmContract.queryAlarms(resolver, AlarmContract.contentUri).get(0);
        // The copy is changed, and only its differences from the stored alarm are written back.
        Alarm onRain = new Alarm(alarm);
        onRain.wakeUp.musicTrackId = rain.trackId;
        onRain.wakeUp.musicType = RingtoneSource.APP_DOWNLOADED;
        resolver.update(onRain.getUri(), onRain.getChangedValues(alarm), null, null);

        // Deleting the bundle now has to reassign the first alarm, which points at the downloaded
        // rain track.
        app.startService(MusicBundleDeleteService.createDeleteIntent(app, nature));
        Device.runServices();

        assertFalse(file.exists());
        assertEquals(DownloadState.NONE, MusicTracks.queryByProductId(resolver, "nature_rain").sourceInfo.state);
        // The alarm that used the deleted track now uses the default track, and the track row
        // remains but is marked not downloaded.
        assertEquals(MusicTracks.queryDefault(resolver).trackId,
                AlarmContract.queryById(resolver, alarm.alarmId).wakeUp.musicTrackId);
    }
}
