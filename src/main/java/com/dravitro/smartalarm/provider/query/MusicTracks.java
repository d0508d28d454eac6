/*
 * Describes the music_track table: its content URI and builders for lookup by id, bundle, bundle
 * and download state, built-in tracks, product id or an alarm. It also holds a projection of
 * prefixed aliases with their table-qualified map, helpers that read rows into MusicTrack objects,
 * and the schema script. That script is produced only for a fresh database, and it installs four
 * triggers that keep the owning music_bundle row's music_tracks_size and music_tracks_count in
 * step with track inserts, size changes and deletes. Statements are separated by "//", and one
 * preloaded, downloaded row is seeded per entry of SmartAlarmMusic.musicNames.
 */
package com.dravitro.smartalarm.provider.query;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dravitro.smartalarm.SmartAlarmMusic;
import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.SqlArguments;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicTrack;

import java.util.HashMap;
import java.util.Map;

public final class MusicTracks {
	public static final Uri contentUri = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/music_track");

	public static final String[] projection = new String[]{
			"_id"
			, "music_track__id"
			, "music_track_preloaded"
			, "music_track_music_bundle_id"
			, "music_track_product_id"
			, "music_track_title"
			, "music_track_preview_url"
			, "music_track_source_state"
			, "music_track_source_url"
			, "music_track_source_path"
			, "music_track_source_size"
			, "music_track_source_name"
			, "music_track_deleted"
			, "music_track_date_modified"
	};

	public static final Map<String, String> projectionMap = new HashMap<String, String>();

	static {
		projectionMap.put("_id"
				, "music_track._id");
		projectionMap.put("music_track__id"
				, "music_track._id AS music_track__id");
		projectionMap.put("music_track_preloaded"
				, "music_track.preloaded AS music_track_preloaded");
		projectionMap.put("music_track_music_bundle_id"
				, "music_track.music_bundle_id AS music_track_music_bundle_id");
		projectionMap.put("music_track_product_id"
				, "music_track.product_id AS music_track_product_id");
		projectionMap.put("music_track_title"
				, "music_track.title AS music_track_title");
		projectionMap.put("music_track_preview_url"
				, "music_track.preview_url AS music_track_preview_url");
		projectionMap.put("music_track_source_state"
				, "music_track.source_state AS music_track_source_state");
		projectionMap.put("music_track_source_url"
				, "music_track.source_url AS music_track_source_url");
		projectionMap.put("music_track_source_path"
				, "music_track.source_path AS music_track_source_path");
		projectionMap.put("music_track_source_size"
				, "music_track.source_size AS music_track_source_size");
		projectionMap.put("music_track_source_name"
				, "music_track.source_name AS music_track_source_name");
		projectionMap.put("music_track_deleted"
				, "music_track.deleted AS music_track_deleted");
		projectionMap.put("music_track_date_modified"
				, "music_track.date_modified AS music_track_date_modified");
	}

	public static Uri uriForId(long trackId) {
		return ContentUris.withAppendedId(contentUri, trackId);
	}

	/**
	 * Bundle 4 gives .../music_track/music_bundle/4.
	 */
	public static Uri uriForBundleId(long bundleId) {
		return ContentUris.appendId(contentUri.buildUpon()
				.appendEncodedPath("music_bundle"), bundleId).build();
	}

	/**
	 * Bundle 4 with a state whose ordinal is 2 gives
	 * .../music_track/music_bundle/4/tracks_state/2; the segment here is tracks_state, not
	 * music_tracks_state as in the bundle URIs.
	 */
	public static Uri uriForBundleTracksState(long bundleId, DownloadState state) {
		return contentUri.buildUpon()
				.appendEncodedPath("music_bundle")
				.appendEncodedPath(String.valueOf(bundleId))
				.appendEncodedPath("tracks_state")
				.appendEncodedPath(String.valueOf(state.ordinal()))
				.build();
	}

	public static Uri uriForBuiltIn() {
		return contentUri.buildUpon()
				.appendEncodedPath("built_in")
				.build();
	}

	public static Uri uriForProductId(String productId) {
		return contentUri.buildUpon()
				.appendEncodedPath("product_id")
				.appendEncodedPath(productId)
				.build();
	}

	/**
	 * App-local music types resolve to this provider's row by musicTrackId; any other type returns
	 * the alarm's own musicTrackUri unchanged.
	 */
	public static Uri uriForAlarm(Alarm.ChillOut chillOut) {
		return chillOut.musicType.isAppLocal() ? uriForId(chillOut.musicTrackId) : chillOut.musicTrackUri;
	}

	/**
	 * Both app sources read this table with the full projection, the system alarm and ringtone
	 * sources ask for _id and title, and the device library adds artist. A constant without a case
	 * falls out of the switch to the exception, and a null type throws NullPointerException at the
	 * switch.
	 */
	public static String[] projectionFor(RingtoneSource type) {
		switch (type) {
			/** Private music track provider. */
			case APP_INTERNAL:
			case APP_DOWNLOADED:
				return projection;
			/** Device specific content provider. */
			case SYSTEM_ALARM:
			case SYSTEM_RINGTONE:
				return new String[]{"_id", "title"};
			case DEVICE_LIBRARY:
				return new String[]{"_id", "title", "artist"};
		}

		throw new IllegalArgumentException("Undefined type " + type);
	}

	/**
	 * Looks up the track whose product_id is music_a_new_day, returning null if no such row
	 * exists.
	 */
	public static MusicTrack queryDefault(ContentResolver resolver) {
		return queryByProductId(resolver, "music_a_new_day");
	}

	/**
	 * Null or empty product ids return null without querying.
	 */
	public static MusicTrack queryByProductId(ContentResolver resolver, String productId) {
		return TextUtils.isEmpty(productId) ? null : queryFirst(resolver, uriForProductId(productId));
	}

	/**
	 * Asks for one row through SqlArguments.withLimit and returns null for a missing cursor or
	 * empty result. Every row is built as APP_DOWNLOADED, including preloaded ones.
	 */
	public static MusicTrack queryFirst(ContentResolver resolver, Uri trackUri) {
		Cursor cursor = null;

		try {
			cursor = resolver.query(SqlArguments.withLimit(trackUri, 1), projection, null, null, null);

			if ((cursor == null) || !cursor.moveToFirst())
				return null;

			return new MusicTrack.MusicTrackBuilder(RingtoneSource.APP_DOWNLOADED, cursor).build();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Unlike queryFirst this applies no limit, building one APP_DOWNLOADED MusicTrack per row for
	 * the consumer and closing the cursor even if the consumer throws.
	 */
	public static void forEachTrack(ContentResolver resolver, Uri uri, final MusicTrackConsumer consumer) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, projection, null, null, null);
			if (cursor != null) {
				cursor.moveToPosition(-1); // Start before first row.
				while (cursor.moveToNext()) {
					MusicTrack track = new MusicTrack.MusicTrackBuilder(RingtoneSource.APP_DOWNLOADED, cursor).build();
					consumer.accept(track);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Only a fresh database (version 0) gets SQL; every later version returns null, so upgrades
	 * never alter this table.
	 */
	public static String getSchemaSql(int currentVersion, int upgradeVersion) {
		return (currentVersion == 0) ? buildCreateSql() : null;
	}

	/**
	 * Order is drop, create, indexes on music_bundle_id and product_id, triggers, then seed rows.
	 * The seed rows run after the insert trigger exists but leave music_bundle_id NULL, so the
	 * trigger's WHERE _id = NULL matches no bundle and no counter moves.
	 */
	private static String buildCreateSql() {
		StringBuilder builder = new StringBuilder();

		builder.append("DROP TABLE IF EXISTS ");
		builder.append("music_track");
		builder.append("//");

		builder.append("CREATE TABLE ").append("music_track").append("(");
		builder.append("_id").append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
		builder.append("preloaded").append(" INTEGER NOT NULL DEFAULT 0,");
		// Nullable with no default, so rows inserted without it, such as the seed rows, keep NULL
		// here.
		builder.append("music_bundle_id").append(" INTEGER,");
		builder.append("product_id").append(" TEXT UNIQUE ON CONFLICT IGNORE,");
		builder.append("title").append(" TEXT,");
		builder.append("preview_url").append(" TEXT,");
		builder.append("source_state").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("source_url").append(" TEXT,");
		builder.append("source_path").append(" TEXT,");
		builder.append("source_size").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("source_name").append(" TEXT,");
		builder.append("deleted").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("date_modified").append(" INTEGER NOT NULL DEFAULT 0");
		builder.append(")");
		builder.append("//");

		builder.append("CREATE INDEX ");
		builder.append("music_track").append("_").append("music_bundle_id").append("_index");
		builder.append(" ON ").append("music_track");
		builder.append("(").append("music_bundle_id").append(")");
		builder.append("//");

		builder.append("CREATE INDEX ");
		builder.append("music_track").append("_").append("product_id").append("_index");
		builder.append(" ON ").append("music_track");
		builder.append("(").append("product_id").append(")");
		builder.append("//");

		builder.append(buildTriggerSql());
		// buildTriggerSql ends with END and no separator, so one is added before the inserts.
		builder.append("//");
		builder.append(buildInsertSql());

		return builder.toString();
	}

	/**
	 * Worked example: inserting a track with source_size 300 into bundle 4 adds 300 to that
	 * bundle's music_tracks_size and 1 to its count; deleting it later subtracts both again.
	 */
	private static String buildTriggerSql() {
		StringBuilder builder = new StringBuilder();

		builder.append("DROP TRIGGER IF EXISTS ");
		builder.append("music_track").append("_insert_").append("music_bundle");
		builder.append("//");

		builder.append("CREATE TRIGGER ");
		builder.append("music_track").append("_insert_").append("music_bundle");
		builder.append(" AFTER INSERT ON ").append("music_track");
		builder.append(" FOR EACH ROW BEGIN");
		builder.append(" UPDATE ").append("music_bundle").append(" SET ");
		builder.append("music_tracks_size").append(" = ").append("music_tracks_size");
		builder.append(" + NEW.").append("source_size");
		builder.append(", ").append("music_tracks_count");
		builder.append(" = ").append("music_tracks_count").append(" + 1");
		builder.append(" WHERE ").append("_id");
		builder.append(" = NEW.").append("music_bundle_id").append(";");
		builder.append("END");
		builder.append("//");

		builder.append("DROP TRIGGER IF EXISTS ");
		builder.append("music_track").append("_update_old_").append("music_bundle");
		builder.append("//");

		// Size changes use two triggers so the old and new bundle are handled separately: changing
		// source_size from 300 to 500 subtracts 300 from OLD.music_bundle_id's total and adds 500
		// to NEW.music_bundle_id's, a net +200 when both are the same bundle. They fire only when
		// source_size is in the UPDATE's column list, so moving a track to another bundle without
		// touching source_size leaves both totals as they were.
		builder.append("CREATE TRIGGER ");
		builder.append("music_track").append("_update_old_").append("music_bundle");
		builder.append(" AFTER UPDATE OF ").append("source_size").append(" ON ").append("music_track");
		builder.append(" FOR EACH ROW BEGIN");
		builder.append(" UPDATE ").append("music_bundle").append(" SET ");
		builder.append("music_tracks_size").append(" = ").append("music_tracks_size");
		builder.append(" - OLD.").append("source_size");
		builder.append(" WHERE ").append("_id");
		builder.append(" = OLD.").append("music_bundle_id").append(";");
		builder.append("END");
		builder.append("//");

		builder.append("DROP TRIGGER IF EXISTS ");
		builder.append("music_track").append("_update_new_").append("music_bundle");
		builder.append("//");

		builder.append("CREATE TRIGGER ");
		builder.append("music_track").append("_update_new_").append("music_bundle");
		builder.append(" AFTER UPDATE OF ").append("source_size").append(" ON ").append("music_track");
		builder.append(" FOR EACH ROW BEGIN");
		builder.append(" UPDATE ").append("music_bundle").append(" SET ");
		builder.append("music_tracks_size").append(" = ").append("music_tracks_size");
		builder.append(" + NEW.").append("source_size");
		builder.append(" WHERE ").append("_id");
		builder.append(" = NEW.").append("music_bundle_id").append(";");
		builder.append("END");
		builder.append("//");

		builder.append("DROP TRIGGER IF EXISTS ");
		builder.append("music_track").append("_delete_").append("music_bundle");
		builder.append("//");

		builder.append("CREATE TRIGGER ");
		builder.append("music_track").append("_delete_").append("music_bundle");
		// Deletion takes the row's size, and one from the count, off the bundle it belonged to.
		builder.append(" AFTER DELETE ON ").append("music_track");
		builder.append(" FOR EACH ROW BEGIN");
		builder.append(" UPDATE ").append("music_bundle").append(" SET ");
		builder.append("music_tracks_size").append(" = ").append("music_tracks_size");
		builder.append(" - OLD.").append("source_size").append(", ");
		builder.append("music_tracks_count").append(" = ").append("music_tracks_count").append(" - 1");
		builder.append(" WHERE ").append("_id");
		builder.append(" = OLD.").append("music_bundle_id").append(";");
		builder.append("END");

		return builder.toString();
	}


	/**
	 * One statement per name in SmartAlarmMusic.musicNames, each preceded by "//": preloaded is 1,
	 * product_id is the name, source_state is the DOWNLOADED ordinal.
	 */
	private static String buildInsertSql() {
		StringBuilder str = new StringBuilder();

		str.append("INSERT INTO ").append("music_track").append(" (");
		str.append("preloaded").append(",");
		str.append("product_id").append(",");
		str.append("source_state").append(") ");

		String insertInto = str.toString();

		str.setLength(0);

		for (String musicName : SmartAlarmMusic.musicNames) {
			str.append("//");
			str.append(insertInto);
			str.append("VALUES");
			str.append("(");
			str.append("1");
			// The name is put between single quotes without escaping, so each musicNames entry
			// must be free of quote characters.
			str.append(",").append("'").append(musicName).append("'");
			str.append(",").append(DownloadState.DOWNLOADED.ordinal());
			str.append(")");
		}

		return str.toString();
	}

	/**
	 * Receives each MusicTrack read by forEachTrack, one call per row.
	 */
	public interface MusicTrackConsumer {
		void accept(MusicTrack track);
	}
}
