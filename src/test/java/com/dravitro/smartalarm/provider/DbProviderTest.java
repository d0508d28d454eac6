/*
 * Tests the app's content provider through the resolver of a Robolectric application: alarms,
 * sleep records with their phases and sounds, the music catalog, and weather rows. Each test
 * starts from rows that exist before it inserts anything, such as two alarms, 20 built-in tracks
 * and three favourites. It reads results back through the query helper classes. The count helper
 * is the common check: it returns how many rows a URI selects.
 */
package com.dravitro.smartalarm.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.format.Time;

import com.dravitro.smartalarm.audio.AudioEvent;
import com.dravitro.smartalarm.audio.EventBatcher;
import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.constants.ForecastMode;
import com.dravitro.smartalarm.constants.SleepMode;
import com.dravitro.smartalarm.constants.SleepPhaseType;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.FavoriteMusicTracks;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.provider.query.SleepRecordPhaseJoin;
import com.dravitro.smartalarm.provider.query.SleepRecordSummaryDateTable;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.provider.query.SleepSoundProjection;
import com.dravitro.smartalarm.provider.query.SleepSoundTable;
import com.dravitro.smartalarm.provider.query.SleepSummaryRecordTable;
import com.dravitro.smartalarm.provider.query.WeatherContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Queries all columns of all rows the URI selects and closes the cursor before returning the
     * size; a null cursor throws here and fails the test.
     */
    private int count(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void defaultAlarmsAreStoredChangedAndEnabled() {
        // Two alarms exist from the start; the first uses the calculated-alarm mode and track 1,
        // and since none is enabled there is no next alarm yet.
        List<Alarm> alarms = AlarmContract.queryAlarms(resolver, AlarmContract.contentUri);
        assertEquals(2, alarms.size());
        Alarm alarm = alarms.get(0);
        assertEquals(SleepMode.CALCULATED_ALARM, alarm.sleepMode.type);
        assertEquals(1, alarm.wakeUp.musicTrackId);
        assertNull(AlarmContract.queryNextAlarm(resolver));

        // The update values come from comparing the copy with the original alarm, and exactly one
        // row must change.
        Alarm changed = new Alarm(alarm);
        changed.hour = 6;
        changed.minutes = 45;
        changed.state = AlarmState.ENABLED;
        assertEquals(1, resolver.update(changed.getUri(), changed.getChangedValues(alarm), null, null));

        Alarm stored = AlarmContract.queryById(resolver, alarm.alarmId);
        assertEquals(6, stored.hour);
        assertEquals(45, stored.minutes);
        // Once enabled, the alarm is the only row behind the enabled URI and is what
        // queryNextAlarm returns.
        assertEquals(1, AlarmContract.queryAlarms(resolver, AlarmContract.enabledUri()).size());
        assertEquals(alarm.alarmId, AlarmContract.queryNextAlarm(resolver).alarmId);
    }

    @Test
    public void sleepRecordWithPhasesAndSoundsIsReadBackAndDeletedWithItsFiles() throws Exception {
        // The record starts an hour ago (3600000 ms) and ends now, and its id is parsed from the
        // URI that insert returns; the phases sit at the start time and ten minutes later.
        Alarm alarm = AlarmContract.queryAlarms(resolver, AlarmContract.contentUri).get(0);
        Time start = new Time();
        start.set(System.currentTimeMillis() - 3600_000L);
        SleepRecord record = new SleepRecord(alarm, start);
        record.endDate.set(System.currentTimeMillis());
        record.id = ContentUris.parseId(resolver.insert(SleepRecordTable.CONTENT_URI, record.toContentValues()));
        resolver.insert(SleepPhaseTable.CONTENT_URI,
                new SleepPhase(record.id, SleepPhaseType.SLEEP_PHASE_LIGHT, start.toMillis(false)).toContentValues());
        resolver.insert(SleepPhaseTable.CONTENT_URI,
                new SleepPhase(record.id, SleepPhaseType.SLEEP_PHASE_DEEP, start.toMillis(false) + 600_000L).toContentValues());

        // A three-byte file serves as the recorded sound; its first byte, 1, must come back
        // through the provider's descriptor, and the file must be gone after the record is
        // deleted.
        File file = new File(context.getFilesDir(), "snore.wav");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        AudioEvent event = new AudioEvent(file);
        event.durationSeconds = 5;
        AudioEvent[] events = {event};
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The batcher turns the event into provider operations tied to the record, and they are
        // applied as one batch under the app's provider authority.
        EventBatcher.buildOperations(events, operations, record);
        resolver.applyBatch("com.dravitro.smartalarm.googleplay.free", operations);

        SleepRecord stored = SleepRecordTable.queryRecords(resolver, SleepRecordTable.getItemUri(record.id)).get(0);
        assertEquals(1, stored.noise.count);
        assertEquals(2, count(SleepPhaseTable.getRecordPhasesUri(record.id)));
        final List<SleepPhase> joined = new ArrayList<>();
        // The join is looked up by the record's end date, so a record ending today yields its two
        // phases, one callback each.
        SleepRecordPhaseJoin.forEachRecordPhase(resolver, SleepRecordPhaseJoin.getDateUri(
                record.endDate.year, record.endDate.month, record.endDate.monthDay),
                new SleepRecordPhaseJoin.SleepRecordPhaseConsumer() {
                    @Override
                    public void accept(SleepRecord r, SleepPhase phase) {
                        joined.add(phase);
                    }
                });
        assertEquals(2, joined.size());
        Cursor summary = resolver.query(SleepSummaryRecordTable.CONTENT_URI, null, null, null, null);
        summary.moveToFirst();
        // The first summary row must count this one record, and exactly one summary date row must
        // exist.
        assertEquals(1, summary.getInt(summary.getColumnIndexOrThrow("sleep_summary_record_count")));
        summary.close();
        assertEquals(1, count(SleepRecordSummaryDateTable.CONTENT_URI));

        Cursor sounds = resolver.query(SleepSoundTable.getRecordSoundsUri(record.id), null, null, null, null);
        sounds.moveToFirst();
        long soundId = sounds.getLong(sounds.getColumnIndexOrThrow("_id"));
        sounds.close();
        // The sound's row id becomes an openable URI, and the first byte read through it must be
        // the file's first byte.
        ParcelFileDescriptor fd = resolver.openFileDescriptor(SleepSoundProjection.getOpenableUri(soundId), "r");
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        assertEquals(1, in.read());
        in.close();

        // Deleting the record also removes its sound and phase rows and the sound file.
        assertEquals(1, resolver.delete(SleepRecordTable.getItemUri(record.id), null, null));
        assertEquals(0, count(SleepSoundTable.getRecordSoundsUri(record.id)));
        assertEquals(0, count(SleepPhaseTable.getRecordPhasesUri(record.id)));
        assertFalse(file.exists());
    }

    @Test
    public void builtInTracksFavouritesAndBundleTracks() {
        assertEquals(20, count(MusicTracks.uriForBuiltIn()));
        assertEquals(3, count(FavoriteMusicTracks.contentUri));
        assertEquals("music_a_new_day", MusicTracks.queryDefault(resolver).productId);

        ContentValues bundle = new ContentValues();
        bundle.put("product_id", "relax");
        bundle.put("title", "Relax");
        // A bundle is inserted, then a track that points at it through music_bundle_id; the track
        // must show up under the bundle's URI and in the bundle's track count.
        long bundleId = ContentUris.parseId(resolver.insert(MusicBundles.contentUri, bundle));
        ContentValues track = new ContentValues();
        track.put("music_bundle_id", bundleId);
        track.put("product_id", "relax_1");
        track.put("source_size", 1000);
        resolver.insert(MusicTracks.contentUri, track);
        assertEquals(1, count(MusicTracks.uriForBundleId(bundleId)));
        assertEquals(1, MusicBundles.queryByProductId(resolver, "relax").musicTracksInfo.count);
    }

    @Test
    public void weatherRowsByTypeAndDate() {
        long now = System.currentTimeMillis();
        // One forecast row a day before now and one a day after; the dates are stored in seconds,
        // that is, millis divided by 1000.
        for (long date : new long[]{now - 86_400_000L, now + 86_400_000L}) {
            ContentValues values = new ContentValues();
            values.put("type", ForecastMode.FORECAST.ordinal());
            values.put("date", date / 1000);
            resolver.insert(WeatherContract.CONTENT_URI, values);
        }
        // The type-and-date URI for now matches one of the two rows, a current-weather query at
        // time 0 matches none, and the plain URI sees both.
        assertEquals(1, count(WeatherContract.buildTypeDateUri(ForecastMode.FORECAST, now)));
        assertEquals(0, count(WeatherContract.buildTypeDateUri(ForecastMode.CURRENT, 0)));
        assertTrue(count(WeatherContract.CONTENT_URI) == 2);
    }
}
