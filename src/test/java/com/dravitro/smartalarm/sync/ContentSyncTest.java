/*
 * Tests the content side of syncs: the music catalog a backend sync stores, downloads and prunes,
 * and the sharing of a sleep record. The first test sets up a retired bundle with a downloaded
 * track, a file on disk and an alarm that uses that track. It then checks that one sync removes
 * all of these and moves the alarm to the default track. It also checks that SyncSupport.download
 * fetches a bundle's files. The second test marks a record's share status as in progress and runs
 * a sync limited to sleep records.
 */
package com.dravitro.smartalarm.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.text.format.Time;

import com.dravitro.smartalarm.app.DeviceTest;
import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.constants.SleepPhaseType;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.util.FileUtils;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class ContentSyncTest extends DeviceTest {

    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void musicCatalogIsStoredDownloadedAndSweptOfProductsNoLongerOffered() throws Exception {
        // The bundle and its track are marked as downloaded, and the test later expects the
        // track's file on disk to be gone, not just the rows.
        ContentValues oldBundle = new ContentValues();
        oldBundle.put("product_id", "retired_bundle");
        oldBundle.put("image_name", "retired.png");
        oldBundle.put("music_tracks_state", DownloadState.DOWNLOADED.ordinal());
        long oldBundleId = ContentUris.parseId(resolver.insert(MusicBundles.contentUri, oldBundle));
        // ensureDirectory gives a file in the musics directory, and its absolute path is stored as
        // source_path so that the track points at it.
        File oldFile = FileUtils.ensureDirectory(app, "musics", "retired.wav");
        new FileOutputStream(oldFile).close();
        ContentValues oldTrack = new ContentValues();
        oldTrack.put("music_bundle_id", oldBundleId);
        oldTrack.put("product_id", "retired_track");
        oldTrack.put("source_state", DownloadState.DOWNLOADED.ordinal());
        oldTrack.put("source_name", "retired.wav");
        oldTrack.put("source_path", oldFile.getAbsolutePath());
        long oldTrackId = ContentUris.parseId(resolver.insert(MusicTracks.contentUri, oldTrack));
        // The first alarm is pointed at the retired track as app-downloaded music, so removing
        // that track has to move the alarm somewhere else.
        Alarm alarm = AlarmContract.queryAlarms(resolver, AlarmContract.contentUri).get(0);
        Alarm retired = new Alarm(alarm);
        retired.wakeUp.musicTrackId = oldTrackId;
        retired.wakeUp.musicType = RingtoneSource.APP_DOWNLOADED;
        resolver.update(retired.getUri(), retired.getChangedValues(alarm), null, null);

        SyncSupport.sync(SyncSupport.backendSync());

        MusicBundle nature = MusicBundles.queryByProductId(resolver, "nature_sounds");
        // After the sync, nature_sounds has two tracks and piano_dreams exists. The retired bundle
        // and its file are gone, and the alarm now holds the default track's id.
        assertEquals(2, count(MusicTracks.uriForBundleId(nature.bundleId)));
        assertNotNull(MusicBundles.queryByProductId(resolver, "piano_dreams"));
        assertNull(MusicBundles.queryByProductId(resolver, "retired_bundle"));
        assertFalse(oldFile.exists());
        assertEquals(MusicTracks.queryDefault(resolver).trackId,
                AlarmContract.queryById(resolver, alarm.alarmId).wakeUp.musicTrackId);

        // download marks the bundle and its tracks as downloading and then syncs. Afterwards the
        // bundle reads as downloaded and nature_rain has a non-empty file path.
        SyncSupport.download(resolver, nature);

        assertEquals(DownloadState.DOWNLOADED, MusicBundles.queryByProductId(resolver, "nature_sounds").musicTracksInfo.state);
        MusicTrack rain = MusicTracks.queryByProductId(resolver, "nature_rain");
        assertTrue(rain.sourceInfo.path.length() > 0);
    }

    @Test
    public void recordMarkedForSharingGetsItsUrl() throws Exception {
        Alarm alarm = AlarmContract.queryAlarms(resolver, AlarmContract.contentUri).get(0);
        Time start = new Time();
        start.set(System.currentTimeMillis() - 3_600_000L);
        SleepRecord record = new SleepRecord(alarm, start);
        // IN_PROGRESS marks the record for sharing. The sync must set it to DONE, store a URL
        // under the server's /shared/ path, and leave one shared record on the server.
        record.shareUrlStatus = SleepRecord.SyncStatus.IN_PROGRESS;
        record.id = ContentUris.parseId(resolver.insert(SleepRecordTable.CONTENT_URI, record.toContentValues()));
        resolver.insert(SleepPhaseTable.CONTENT_URI,
                new SleepPhase(record.id, SleepPhaseType.SLEEP_PHASE_DEEP, start.toMillis(false)).toContentValues());

        // Only sleep records are enabled in this request, so the share is done without a backend
        // settings fetch.
        SyncSupport.sync(new SyncAdapter.SyncRequestBuilder().enableSleepRecord().build());

        SleepRecord shared = SleepRecordTable.queryRecords(resolver, SleepRecordTable.getItemUri(record.id)).get(0);
        assertEquals(SleepRecord.SyncStatus.DONE, shared.shareUrlStatus);
        assertTrue(shared.shareUrl.startsWith(server.base + "/shared/"));
        assertEquals(1, server.sharedRecords.size());
    }
}
