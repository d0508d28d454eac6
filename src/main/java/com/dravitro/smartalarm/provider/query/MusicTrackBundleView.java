/*
 * Builds the column list and alias map for the joined track and bundle view from the projections
 * of MusicBundles and MusicTracks, plus a URI for preloaded tracks filtered by download state.
 */
package com.dravitro.smartalarm.provider.query;

import android.net.Uri;

import com.dravitro.smartalarm.constants.DownloadState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MusicTrackBundleView {
	public static final Uri contentUri = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/music_track_music_bundle_ref");

	public static final String[] columns;

	public static final Map<String, String> columnMap;

	public static final List<String> columnList = new ArrayList<String>();

	static {
		columnList.addAll(Arrays.asList(MusicBundles.projection));
		// Drops the bundle's _id so only the track's _id remains; 18 bundle names plus 14 track
		// names give 32 columns.
		columnList.remove("_id");
		columnList.addAll(Arrays.asList(MusicTracks.projection));

		columns = columnList.toArray(new String[columnList.size()]);

		columnMap = new HashMap<String, String>();
		columnMap.putAll(MusicBundles.projectionMap);
		columnMap.remove("_id");
		// The _id entry that survives is the track map's.
		columnMap.putAll(MusicTracks.projectionMap);
	}

	public static Uri uriForPreloadedState(DownloadState state) {
		return contentUri.buildUpon()
				.appendEncodedPath("preloaded")
				.appendEncodedPath("music_tracks_state")
				.appendEncodedPath(String.valueOf(state.ordinal()))
				.build();
	}
}
