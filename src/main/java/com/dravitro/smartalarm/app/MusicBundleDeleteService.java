/*
 * Deletes downloaded music bundles, given by id, in one pass per id. Each bundle is marked
 * DELETING, its tracks are collected, and each track has its source state and path reset, its
 * downloaded-source favorite removed and its file deleted; then the bundle goes back to NONE. When
 * the bundle had tracks and a default track exists, alarms whose wake-up or chill-out track was
 * deleted are moved to the default.
 */
package com.dravitro.smartalarm.app;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.FavoriteMusicTracks;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.FileUtils;
import com.dravitro.smartalarm.util.ListFactory;

import java.io.File;
import java.util.List;

public class MusicBundleDeleteService extends IntentService {
	private static final String TAG = MusicBundleDeleteService.class.getSimpleName();
	
	public MusicBundleDeleteService() {
		super(TAG);
	}

	public static Intent createDeleteIntent(Context context, MusicBundle musicBundle) {
		// Wraps a single bundle id in the array form that onHandleIntent reads.
		return createDeleteIntentForIds(context, new long[] { musicBundle.bundleId });
	}
	
	public static Intent createDeleteIntentForIds(Context context, long[] musicBundleIds) {
		return new Intent(context, MusicBundleDeleteService.class)
			.putExtra("intent.extra.MUSIC_BUNDLE_IDS", musicBundleIds);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		long[] musicBundleIds = intent.getLongArrayExtra("intent.extra.MUSIC_BUNDLE_IDS");
		
		// A missing or empty id array does nothing.
		if (musicBundleIds == null || musicBundleIds.length == 0)
		{
			return;
		}
		
		ContentResolver resolver = getContentResolver();

		ContentValues values = new ContentValues();

		for (long musicBundleId : musicBundleIds)
		{
			// One ContentValues object is reused, so it is cleared before each update to keep
			// columns from the previous write out of the next.
			values.clear();
			
			ContentValuesHelper.putEnum(values, "music_tracks_state", DownloadState.DELETING);
			
			resolver.update(MusicBundles.uriForId(musicBundleId), values, null, null);
			
			// Tracks are collected in full before any of them is changed.
			final List<MusicTrack> tracks = ListFactory.newArrayList();
			
			MusicTracks.forEachTrack(resolver
					, MusicTracks.uriForBundleId(musicBundleId)
					, new MusicTracks.MusicTrackConsumer() {
						@Override
						public void accept(MusicTrack track) {
							tracks.add(track);
						}
					});
			
			for (MusicTrack track : tracks)
			{
				// A failure on one track is logged and the loop goes on, so the bundle still
				// returns to NONE afterwards.
				try
				{
					values.clear();
					
					ContentValuesHelper.putEnum(values, "source_state", DownloadState.NONE);
					ContentValuesHelper.putFile(values, "source_path", (File)null);
					
					resolver.update(track.getUri(), values, null, null);
						
					resolver.delete(FavoriteMusicTracks.uriForTrackAndType(track.trackId, RingtoneSource.APP_DOWNLOADED)
							, null
							, null);
						
					// The boolean returned by delete() is ignored, so a file that can't be removed
					// goes unreported.
					FileUtils.ensureDirectory(this, "musics", track.sourceInfo.name).delete();
				}
				catch (Exception e)
			    {
			        Log.e(TAG, e.getMessage(), e);
			    }
			}
			
			values.clear();
			
			ContentValuesHelper.putEnum(values, "music_tracks_state", DownloadState.NONE);
			
			resolver.update(MusicBundles.uriForId(musicBundleId), values, null, null);
			
			// With no tracks, no alarm can point at one, so the alarm pass is skipped; without a
			// default track, alarms are left unchanged.
			if (tracks.size() > 0)
			{
				final MusicTrack track = MusicTracks.queryDefault(resolver);
				
				if (track != null)
				{
					final List<Alarm> affectedAlarms = ListFactory.newArrayList();
					
					AlarmContract.forEachAlarm(resolver
							, AlarmContract.contentUri, new AlarmContract.AlarmCallback() {
									@Override
									public void accept(Alarm alarm) {
										// Alarms with a wake-up or chill-out track that is not the
										// default are collected, and those matching on both are
										// added twice. For example, with deleted tracks 5 and 6
										// and default 1, an alarm with wake-up 5 gets the default,
										// while one with wake-up 7 is collected but left
										// unchanged.
										if (alarm.wakeUp.musicTrackId != 0L
												&& alarm.wakeUp.musicTrackId != track.trackId)
										{
											affectedAlarms.add(alarm);
										}
										
										if (alarm.chillOut.musicTrackId != 0L
												&& alarm.chillOut.musicTrackId != track.trackId)
										{
											affectedAlarms.add(alarm);
										}
									}
								});
					
					if (affectedAlarms.size() > 0)
					{
						for (Alarm alarm : affectedAlarms)
						{
							Alarm updatedAlarm = new Alarm(alarm);
							
							if (alarm.wakeUp.musicTrackId != 0L)
							{
								for (MusicTrack deletedTrack : tracks)
								{
									if (deletedTrack.trackId == alarm.wakeUp.musicTrackId)
									{
										updatedAlarm.wakeUp.setTrack(this, track);
										
										break;
									}
								}
							}
							
							if (alarm.chillOut.musicTrackId != 0L)
							{
								for (MusicTrack deletedTrack : tracks)
								{
									if (deletedTrack.trackId == alarm.chillOut.musicTrackId)
									{
										updatedAlarm.chillOut.setTrack(this, track);
										
										break;
									}
								}
							}
							
							// Only alarms that actually changed are written, using the values
							// getChangedValues derives against the original.
							if (!alarm.equals(updatedAlarm))
							{
								resolver.update(updatedAlarm.getUri(), updatedAlarm.getChangedValues(alarm), null, null);
							}
						}
					}
				}
			}
		}
    }
}
