/*
 * Describes the music_bundle table: its content URI, builders for lookup by id, product id or
 * track download state, and a projection of prefixed aliases with their map to table-qualified
 * columns. It also holds helpers that read rows into MusicBundle objects and the schema script.
 * Schema statements are joined with "//" rather than semicolons, since a split on semicolons would
 * cut the trigger body apart. A fresh database gets the table, three indexes and a trigger that
 * clears a bundle's music_track rows; a database at version 1 or 2 gets four added columns and the
 * trigger recreated.
 */
package com.dravitro.smartalarm.provider.query;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.provider.SqlArguments;
import com.dravitro.smartalarm.provider.domain.MusicBundle;

import java.util.HashMap;
import java.util.Map;

public final class MusicBundles {
	public static final Uri contentUri = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/music_bundle");

	public static final String[] projection = new String[]{
			"_id"
			, "music_bundle__id"
			, "music_bundle_product_id"
			, "music_bundle_title"
			, "music_bundle_summary"
			, "music_bundle_short_summary"
			, "music_bundle_image_name"
			, "music_bundle_image_url"
			, "music_bundle_image_path"
			, "music_bundle_sort_order"
			, "music_bundle_music_tracks_state"
			, "music_bundle_music_tracks_size"
			, "music_bundle_music_tracks_count"
			, "music_bundle_paid"
			, "music_bundle_market_id"
			, "music_bundle_price"
			, "music_bundle_purchased"
			, "music_bundle_deleted"
			, "music_bundle_date_modified"
	};

	public static final Map<String, String> projectionMap = new HashMap<String, String>();

	static {
		projectionMap.put(
				"_id"
				, "music_bundle._id");
		projectionMap.put(
				"music_bundle__id"
				, "music_bundle._id AS music_bundle__id");
		projectionMap.put(
				"music_bundle_product_id"
				, "music_bundle.product_id AS music_bundle_product_id");
		projectionMap.put(
				"music_bundle_title"
				, "music_bundle.title AS music_bundle_title");
		projectionMap.put(
				"music_bundle_summary"
				, "music_bundle.summary AS music_bundle_summary");
		projectionMap.put(
				"music_bundle_short_summary"
				, "music_bundle.short_summary AS music_bundle_short_summary");
		projectionMap.put(
				"music_bundle_image_name"
				, "music_bundle.image_name AS music_bundle_image_name");
		projectionMap.put(
				"music_bundle_image_url"
				, "music_bundle.image_url AS music_bundle_image_url");
		projectionMap.put(
				"music_bundle_image_path"
				, "music_bundle.image_path AS music_bundle_image_path");
		projectionMap.put(
				"music_bundle_sort_order"
				, "music_bundle.sort_order AS music_bundle_sort_order");
		projectionMap.put(
				"music_bundle_music_tracks_state"
				, "music_bundle.music_tracks_state AS music_bundle_music_tracks_state");
		projectionMap.put(
				"music_bundle_music_tracks_size"
				, "music_bundle.music_tracks_size AS music_bundle_music_tracks_size");
		projectionMap.put(
				"music_bundle_music_tracks_count"
				, "music_bundle.music_tracks_count AS music_bundle_music_tracks_count");
		projectionMap.put(
				"music_bundle_paid"
				, "music_bundle.paid AS music_bundle_paid");
		projectionMap.put(
				"music_bundle_market_id"
				, "music_bundle.market_id AS music_bundle_market_id");
		projectionMap.put(
				"music_bundle_price"
				, "music_bundle.price AS music_bundle_price");
		projectionMap.put(
				"music_bundle_purchased"
				, "music_bundle.purchased AS music_bundle_purchased");
		projectionMap.put(
				"music_bundle_deleted"
				, "music_bundle.deleted AS music_bundle_deleted");
		projectionMap.put(
				"music_bundle_date_modified"
				, "music_bundle.date_modified AS music_bundle_date_modified");
	}

	public static Uri uriForId(long bundleId) {
		return ContentUris.withAppendedId(contentUri, bundleId);
	}

	public static Uri uriForProductId(String productId) {
		return contentUri.buildUpon()
				.appendEncodedPath("product_id")
				.appendEncodedPath(productId)
				.build();
	}

	/**
	 * The segment is the enum ordinal, so reordering DownloadState constants changes which state
	 * an existing URI refers to.
	 */
	public static Uri uriForTracksState(DownloadState state) {
		return contentUri.buildUpon()
				.appendEncodedPath("music_tracks_state")
				.appendEncodedPath(String.valueOf(state.ordinal()))
				.build();
	}

	/**
	 * An id of 0 short-circuits to null without touching the provider.
	 */
	public static MusicBundle queryById(ContentResolver resolver, long bundleId) {
		return (bundleId == 0) ? null : queryFirst(resolver, uriForId(bundleId));
	}

	/**
	 * Null or empty product ids return null without a query; for example uriForProductId("gold")
	 * would be .../music_bundle/product_id/gold.
	 */
	public static MusicBundle queryByProductId(ContentResolver resolver, String productId) {
		return TextUtils.isEmpty(productId) ? null : queryFirst(resolver, uriForProductId(productId));
	}

	/**
	 * Requests one row via SqlArguments.withLimit with 1, returns null for a missing cursor or
	 * empty result, and closes the cursor in finally even on the early return.
	 */
	public static MusicBundle queryFirst(ContentResolver resolver, Uri bundleUri) {
		Cursor cursor = null;

		try {
			cursor = resolver.query(SqlArguments.withLimit(bundleUri, 1), projection, null, null, null);

			if ((cursor == null) || !cursor.moveToFirst())
				return null;

			return new MusicBundle.MusicBundleBuilder(cursor).build();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Visits every row the URI selects, with no limit, building one MusicBundle per row and
	 * passing it to the consumer; a null cursor yields no calls.
	 */
	public static void forEachBundle(ContentResolver resolver, Uri uri, final MusicBundleConsumer consumer) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, projection, null, null, null);
			if (cursor != null) {
				cursor.moveToPosition(-1); // Start before first row.
				while (cursor.moveToNext()) {
					MusicBundle bundle = new MusicBundle.MusicBundleBuilder(cursor).build();
					consumer.accept(bundle);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Version 0 yields the full create script; versions 1 and 2 yield the ALTER upgrade; 3 and
	 * above yield an empty string, not null. For example currentVersion 2 returns four ALTER TABLE
	 * statements followed by the trigger rebuild.
	 */
	public static String getSchemaSql(int currentVersion, int upgradeVersion) {
		String sql;

		if (currentVersion == 0) {
			sql = buildCreateSql();
		} else {
			StringBuilder builder = new StringBuilder();

			if (currentVersion < 3) {
				appendUpgradeSql(builder);
			}

			sql = builder.toString();
		}

		return sql;
	}

	private static String buildCreateSql() {
		StringBuilder builder = new StringBuilder();

		builder.append("DROP TABLE IF EXISTS ");
		builder.append("music_bundle");
		// Every statement in this script ends with "//" except the trigger at the end, whose END
		// is left without a separator.
		builder.append("//");

		builder.append("CREATE TABLE ").append("music_bundle").append("(");

		builder.append("_id").append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
		// UNIQUE ON CONFLICT IGNORE silently skips an insert whose product_id already exists, as
		// the primary key does for a repeated _id.
		builder.append("product_id").append(" TEXT UNIQUE ON CONFLICT IGNORE,");
		builder.append("title").append(" TEXT,");
		builder.append("summary").append(" TEXT,");
		builder.append("short_summary").append(" TEXT,");
		builder.append("image_name").append(" TEXT,");
		builder.append("image_url").append(" TEXT,");
		builder.append("image_path").append(" TEXT,");
		builder.append("sort_order").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("music_tracks_state").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("music_tracks_size").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("music_tracks_count").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("paid").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("market_id").append(" TEXT,");
		builder.append("price").append(" TEXT,");
		builder.append("purchased").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("deleted").append(" INTEGER NOT NULL DEFAULT 0,");
		builder.append("date_modified").append(" INTEGER NOT NULL DEFAULT 0");
		builder.append(")");
		builder.append("//");

		// The product_id and music_tracks_state indexes cover the columns named in the
		// uriForProductId and uriForTracksState paths; sort_order is indexed as well.
		builder.append("CREATE INDEX ");
		builder.append("music_bundle").append("_").append("product_id").append("_index");
		builder.append(" ON ").append("music_bundle");
		builder.append("(").append("product_id").append(")");
		builder.append("//");

		builder.append("CREATE INDEX ");
		builder.append("music_bundle").append("_").append("sort_order").append("_index");
		builder.append(" ON ").append("music_bundle");
		builder.append("(").append("sort_order").append(")");
		builder.append("//");

		builder.append("CREATE INDEX ");
		builder.append("music_bundle").append("_").append("music_tracks_state").append("_index");
		builder.append(" ON ").append("music_bundle");
		builder.append("(").append("music_tracks_state").append(")");
		builder.append("//");

		builder.append(buildTriggerSql());

		return builder.toString();
	}

	/**
	 * Drops then recreates the trigger, so the same text works on a fresh table and on an upgraded
	 * one that already has it. Before each bundle row is deleted, every music_track row whose
	 * music_bundle_id equals that bundle's _id is deleted.
	 */
	private static String buildTriggerSql() {
		StringBuilder builder = new StringBuilder();

		builder.append("DROP TRIGGER IF EXISTS ");
		builder.append("music_bundle").append("_delete_").append("music_track");
		builder.append("//");

		builder.append("CREATE TRIGGER ");
		builder.append("music_bundle").append("_delete_").append("music_track");
		builder.append(" BEFORE DELETE ON ").append("music_bundle");
		builder.append(" FOR EACH ROW BEGIN");
		builder.append(" DELETE");
		builder.append(" FROM ").append("music_track");
		builder.append(" WHERE ").append("music_bundle_id");
		// This semicolon ends the DELETE inside the trigger body, and END carries no trailing
		// "//", so a caller appending more statements must add a separator first.
		builder.append(" = OLD.").append("_id").append(";");
		builder.append("END");

		return builder.toString();
	}

	/**
	 * Adds paid, purchased, market_id and price to tables made before version 3 so they match the
	 * create script. SQLite only accepts ALTER TABLE ADD of a NOT NULL column when it has a
	 * non-null default, hence DEFAULT 0 on the two integer columns.
	 */
	private static void appendUpgradeSql(StringBuilder builder) {
		builder.append("ALTER TABLE ").append("music_bundle");
		builder.append(" ADD ").append("paid");
		builder.append(" INTEGER NOT NULL DEFAULT 0;");
		builder.append("//");

		builder.append("ALTER TABLE ").append("music_bundle");
		builder.append(" ADD ").append("purchased");
		builder.append(" INTEGER NOT NULL DEFAULT 0;");
		builder.append("//");

		builder.append("ALTER TABLE ").append("music_bundle");
		builder.append(" ADD ").append("market_id");
		builder.append(" TEXT;");
		builder.append("//");

		builder.append("ALTER TABLE ").append("music_bundle");
		builder.append(" ADD ").append("price");
		builder.append(" TEXT;");
		builder.append("//");

		// drop and create music track trigger
		builder.append(buildTriggerSql());
	}

	/**
	 * Receives each MusicBundle read by forEachBundle, one call per row.
	 */
	public interface MusicBundleConsumer {
		void accept(MusicBundle musicBundle);
	}
}
