/*
 * Describes the favorite_music_track table for a content provider. It holds the content URI and
 * URI builders, a projection of prefixed column aliases, a map from each alias to its
 * table-qualified SQL expression, and the SQL that creates and seeds the table. forEachFavorite
 * and queryFirst run a ContentResolver query with that projection, turn each row into a
 * FavoriteMusicTrack through its Builder, and close the cursor in a finally block. getUpgradeSql
 * emits the create script only when the stored schema is older than version 3, joining statements
 * with the delimiter the caller passes in.
 */
package com.dravitro.smartalarm.provider.query;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.dravitro.smartalarm.SmartAlarmMusic;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.domain.FavoriteMusicTrack;
import com.dravitro.smartalarm.provider.domain.MusicTrack;

import java.util.HashMap;
import java.util.Map;

public class FavoriteMusicTracks {
	/**
	 * Indexes into SmartAlarmMusic.musicNames that buildInsertSql seeds as favorites, in this
	 * order; each row's track_id is the index plus one, so {1, 5, 0} gives track ids 2, 6 and 1.
	 */
	public static final int[] presetIndexes = new int[]{1, 5, 0};

	public static final Uri contentUri = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/favorite_music_track");

	public static final String[] projection = new String[]{
			"_id"
			, "favorite_music_track__id"
			, "favorite_music_track_track_id"
			, "favorite_music_track_title"
			, "favorite_music_track_uri"
			, "favorite_music_track_music_type"
	};

	/**
	 * Keys match the projection entries; both _id and favorite_music_track__id resolve to the same
	 * _id column, the second under its prefixed alias.
	 */
	public static final Map<String, String> projectionMap = new HashMap<String, String>();

	static {
		projectionMap.put(
				"_id"
				, "favorite_music_track._id");
		projectionMap.put(
				"favorite_music_track__id"
				, "favorite_music_track._id AS favorite_music_track__id");
		projectionMap.put(
				"favorite_music_track_track_id"
				, "favorite_music_track.track_id AS favorite_music_track_track_id");
		projectionMap.put(
				"favorite_music_track_title"
				, "favorite_music_track.title AS favorite_music_track_title");
		projectionMap.put(
				"favorite_music_track_uri"
				, "favorite_music_track.uri AS favorite_music_track_uri");
		projectionMap.put(
				"favorite_music_track_music_type"
				, "favorite_music_track.music_type AS favorite_music_track_music_type");
	}

	public static Uri uriForId(long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}

	/**
	 * With trackId 12 this yields .../favorite_music_track/track_id/12/music_type/ followed by the
	 * numeric id of the given source.
	 */
	public static Uri uriForTrackAndType(long trackId, RingtoneSource type) {
		return contentUri.buildUpon()
				.appendEncodedPath("track_id")
				.appendEncodedPath(String.valueOf(trackId))
				.appendEncodedPath("music_type")
				.appendEncodedPath(String.valueOf(type.getId()))
				.build();
	}

	/**
	 * Calls the consumer once per row, in cursor order; a null cursor means no calls, and the
	 * cursor is closed even if the consumer throws.
	 */
	public static void forEachFavorite(ContentResolver resolver, Uri uri, final FavoriteMusicTrackConsumer consumer) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, projection, null, null, null);
			if (cursor != null) {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					FavoriteMusicTrack favorite = new FavoriteMusicTrack.Builder(cursor).build();
					consumer.accept(favorite);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static FavoriteMusicTrack queryById(ContentResolver resolver, long favoriteId) {
		return queryFirst(resolver, uriForId(favoriteId));
	}

	/**
	 * Returns null when the query yields no cursor or no rows; only the first row is read.
	 */
	public static FavoriteMusicTrack queryFirst(ContentResolver resolver, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				return new FavoriteMusicTrack.Builder(cursor).build();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}


	/**
	 * Current versions 0, 1 and 2 get the drop, create and seed script; 3 and above get null. The
	 * context is needed to resolve the seed titles and raw resource URIs.
	 */
	public static String getUpgradeSql(int currentVersion, int upgradeVersion, Context context, String sqlDelimiter) {
		if (currentVersion < 3) {
			return buildCreateSql(context, sqlDelimiter);
		}
		return null;
	}

	private static String buildCreateSql(Context context, String sqlDelimiter) {
		StringBuilder builder = new StringBuilder();

		builder.append("DROP TABLE IF EXISTS ");
		builder.append("favorite_music_track");
		builder.append(sqlDelimiter);

		// table definitions
		builder.append("CREATE TABLE ").append("favorite_music_track").append("(");
		// ON CONFLICT IGNORE turns an insert that reuses an existing _id into a silent no-op
		// instead of an error.
		builder.append("_id").append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
		builder.append("track_id").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("title").append(" TEXT NOT NULL,");
		builder.append("uri").append(" TEXT NOT NULL,");
		builder.append("music_type").append(" INTEGER NOT NULL DEFAULT 0");
		builder.append(")");
		builder.append(sqlDelimiter);

		builder.append(buildInsertSql(context, sqlDelimiter));

		return builder.toString();
	}

	/**
	 * Builds the INSERT header once, then clears the builder and writes one statement per preset
	 * index, each preceded by the delimiter.
	 */
	private static String buildInsertSql(Context context, String sqlDelimiter) {
		StringBuilder str = new StringBuilder();

		str.append("INSERT INTO ").append("favorite_music_track").append(" (");
		str.append("track_id").append(",");
		str.append("title").append(",");
		str.append("uri").append(",");
		str.append("music_type").append(") ");

		String insertInto = str.toString();

		str.setLength(0);

		for (int index : presetIndexes) {
			String title = SmartAlarmMusic.musicNames[index];
			str.append(sqlDelimiter);
			str.append(insertInto);
			str.append("VALUES");
			str.append("(");
			str.append(index + 1);
			// sqlEscapeString quotes the value and doubles any single quote, so titles with
			// apostrophes stay valid literals.
			str.append(",").append(DatabaseUtils.sqlEscapeString(MusicTrack.getStringResourceByName(context, title)));
			str.append(",").append(DatabaseUtils.sqlEscapeString(MusicTrack.getRawResourceUri(context, title).toString()));
			str.append(",").append(RingtoneSource.APP_INTERNAL.getId());
			str.append(")");
		}

		return str.toString();
	}

	public interface FavoriteMusicTrackConsumer {
		void accept(FavoriteMusicTrack musicTrack);
	}
}
