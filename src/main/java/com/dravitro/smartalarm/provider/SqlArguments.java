/*
 * Turns content URIs of one provider authority into the parts of a SQLite query, and into files
 * for URIs that stand for files. A static UriMatcher maps each path pattern to a numeric code.
 * Each instance stores the code for its Uri once, at construction. getType, getProjectionMap,
 * getTableName, getSelection, getGroupBy and getLimit each switch on that code to return the MIME
 * type, column map, table or join expression, WHERE conditions, grouping and row limit. Static
 * helpers add or read the "notify", "limit" and "caller_is_syncadapter" query parameters and send
 * change notifications to the Uri and to related content URIs. openFile serves stored track and
 * sound files, or draws sleep phases onto a Timeline view and saves it as a PNG.
 */
package com.dravitro.smartalarm.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.domain.SleepSound;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.FavoriteMusicTracks;
import com.dravitro.smartalarm.provider.query.MusicBundles;
import com.dravitro.smartalarm.provider.query.MusicTrackBundleView;
import com.dravitro.smartalarm.provider.query.MusicTracks;
import com.dravitro.smartalarm.provider.query.SleepPhaseProjection;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.provider.query.SleepRecordPhaseJoin;
import com.dravitro.smartalarm.provider.query.SleepRecordProjection;
import com.dravitro.smartalarm.provider.query.SleepRecordSummaryDateTable;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.provider.query.SleepSoundProjection;
import com.dravitro.smartalarm.provider.query.SleepSoundRecordJoin;
import com.dravitro.smartalarm.provider.query.SleepSoundTable;
import com.dravitro.smartalarm.provider.query.SleepSummaryRecordTable;
import com.dravitro.smartalarm.provider.query.SleepSummarySoundTable;
import com.dravitro.smartalarm.provider.query.WeatherContract;
import com.dravitro.smartalarm.ui.widget.graph.Timeline;
import com.dravitro.smartalarm.util.ViewCapture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqlArguments {

	/**
	 * Shared by all instances and by the static notification helpers; any Uri that fits no
	 * registered pattern yields UriMatcher.NO_MATCH, which falls to the default branch of each
	 * switch below.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// In these patterns "#" matches one segment of digits and "*" matches any one segment.
		// Literal segments such as share_url_todo, date_range, openable or downloaded are not
		// numeric, so they never collide with a "#" pattern on the same prefix.
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_record", 201);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_record/#", 202);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_record/share_url_todo", 206);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_summary_record", 203);
		// Openable paths name a generated or stored file rather than rows: getType gives image/png
		// for code 208 and audio/wav for code 406, and openFile handles both.
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_record/openable/#", 208);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_record_summary_date", 204);
		// The month value here is zero-based: getSelection adds 1 before comparing it with the
		// stored date.
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free",
				"sleep_record_summary_date/year/#/month/#/day/#", 205);

		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_phase", 301);
		// The two numbers are lower and upper bounds on sleep_phase.start_date; getSelection
		// compares with strict > and <, so both bounds are excluded.
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_phase/date_range/#/#", 303);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_phase/sleep_record/#", 304);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_phase/#", 302);

		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_sound", 401);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_sound/year/#/month/#/day/#", 402);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_sound/sleep_record/#", 403);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_sound/#", 405);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_sound/date_range/#/#", 404);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_summary_sound", 407);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_sound/openable/#", 406);

		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_bundle", 501);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_bundle/#", 502);
		// The "*" lets a product id with any characters in one segment match; getSelection
		// compares it as text through getLastPathSegment.
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_bundle/product_id/*", 503);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_bundle/music_tracks_state/#", 504);

		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_track", 601);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_track/#", 602);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_track/music_bundle/#", 603);
		// Carries two numbers: the bundle id at segment index 2 and the source_state value at
		// index 4.
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_track/music_bundle/#/tracks_state/#", 604);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_track/product_id/*", 605);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_track/downloaded", 606);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_track/built_in", 607);

		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "favorite_music_track", 1601);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "favorite_music_track/#", 1602);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free",
				"favorite_music_track/track_id/#/music_type/#", 1603);

		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "weather", 1001);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "weather/#", 1002);
		// The type is matched exactly; the date is a lower bound, compared with >=.
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "weather/type/#/date/#", 1003);

		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "alarm", 1101);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "alarm/#", 1102);
		// "enabled" covers alarms whose state is either ENABLED or SNOOZED, by ordinal (see
		// getSelection).
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "alarm/enabled", 1103);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "alarm/hour/#/minute/#", 1104);

		// Codes in the 1200 to 1500 range read from LEFT JOIN expressions rather than one table
		// (see getTableName).
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "music_track_music_bundle_ref", 1201);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free",
				"music_track_music_bundle_ref/music_tracks_state/#", 1202);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free",
				"music_track_music_bundle_ref/preloaded/music_tracks_state/#", 1203);

		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free", "sleep_record_sleep_phase_ref", 1301);
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free",
				"sleep_record_sleep_phase_ref/year/#/month/#/day/#", 1302);

		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free",
				"sleep_sound_sleep_record_ref/year/#/month/#/day/#", 1401);

		// The extra "openable" segment shifts the year, month and day to segment indices 3, 5 and
		// 7, unlike the index 2, 4 and 6 used by the other date patterns.
		uriMatcher.addURI("com.dravitro.smartalarm.googleplay.free",
				"sleep_phase_sleep_record_ref/openable/year/#/month/#/day/#", 1501);
	}

	/**
	 * The Uri this instance was built for; getSelection, getProjectionMap, getLimit and openFile
	 * read its path segments and query parameters.
	 */
	private final Uri uri;
	/**
	 * Code from uriMatcher for uri, worked out once so each getter only switches on it.
	 */
	private final int match;

	SqlArguments(Uri uri) {
		this.uri = uri;
		match = uriMatcher.match(uri);
	}

	/**
	 * Appends notify=false; notifyChange then sends nothing for this Uri, because isNotifyDisabled
	 * reads that parameter back.
	 */
	public static Uri withoutNotify(Uri uri) {
		return uri.buildUpon().appendQueryParameter("notify", "false").build();
	}
	
	/**
	 * The value becomes the string returned by getLimit for every code except 1501, which always
	 * uses "1".
	 */
	public static Uri withLimit(Uri uri, int limit) {
		return uri.buildUpon().appendQueryParameter("limit", Integer.toString(limit)).build();
	}

	public static Uri withSyncAdapter(Uri uri) {
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
	}
	/**
	 * Requires the exact text "false". A missing parameter gives null, which does not equal
	 * "false", so notifications are on by default.
	 */
	public static boolean isNotifyDisabled(Uri uri) {
		return TextUtils.equals("false", uri.getQueryParameter("notify"));
	}

	/**
	 * Notifies the given Uri first, then any extra URIs chosen by its code. Example: a change
	 * through sleep_record/5 (code 202) also reaches the sleep record table, the sleep summary
	 * record table and the record/phase join. Codes not listed, such as collection URIs like 201,
	 * notify only the Uri itself.
	 */
	public static void notifyChange(Context context, Uri uri) {
		if (!isNotifyDisabled(uri)){
			// Starts empty so that unlisted codes add no extra notifications.
			Uri[] notifyUris = new Uri[] {};

			switch (uriMatcher.match(uri)) {
				case 202:
					notifyUris = new Uri[] {
							SleepRecordTable.CONTENT_URI,
							SleepSummaryRecordTable.CONTENT_URI,
							SleepRecordPhaseJoin.CONTENT_URI
					};
					break;
				case 302:
					notifyUris = new Uri[] {
							SleepPhaseTable.CONTENT_URI,
							SleepRecordPhaseJoin.CONTENT_URI
					};
					break;
				case 405:
					notifyUris = new Uri[] {
							SleepSoundTable.CONTENT_URI,
							SleepSoundRecordJoin.CONTENT_URI
					};
					break;
				case 502:
					notifyUris = new Uri[] {
							MusicBundles.contentUri
					};
					break;
				// Changes through either the music track collection or a single track also notify
				// observers of the alarm content Uri.
				case 601:
				case 602:
					notifyUris = new Uri[] {
							MusicTracks.contentUri,
							AlarmContract.contentUri
					};
					break;
				case 1601:
				case 1602:
					notifyUris = new Uri[] {
							FavoriteMusicTracks.contentUri,
							AlarmContract.contentUri
					};
					break;
				case 1002:
					notifyUris = new Uri[] {
							WeatherContract.CONTENT_URI
					};
					break;
				case 1102:
					notifyUris = new Uri[] {
							AlarmContract.contentUri
					};
					break;
			}

			ContentResolver resolver = context.getContentResolver();
			// A null observer excludes no one, so every observer registered for a matching Uri is
			// told.
			resolver.notifyChange(uri, null);
			for (Uri notifyUri : notifyUris) {
				resolver.notifyChange(notifyUri, null);
			}
		}
	}

	/**
	 * Collection codes give a vnd.android.cursor.dir type and single-row codes give
	 * vnd.android.cursor.item. Codes 208 and 1501 give image/png and 406 gives audio/wav, matching
	 * the files openFile returns. An unmatched Uri gives null.
	 */
	String getType() {
		String type;

		switch (match) {
			case 201:
			case 206:
				// Code 206 filters sleep records by share status, so it is a collection type like
				// 201.
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.sleep_record";
				break;
			case 202:
				type = "vnd.android.cursor.item/vnd.com.sport.smartalarm.googleplay.free.sleep_record";
				break;
			case 208:
				type = "image/png";
				break;
			case 203:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.sleep_summary_record";
				break;
			case 204:
			case 205:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.sleep_record_summary_date";
				break;
			case 302:
				type = "vnd.android.cursor.item/vnd.com.sport.smartalarm.googleplay.free.sleep_phase";
				break;
			case 303:
			case 304:
			case 301:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.sleep_phase";
				break;
			case 402:
			case 403:
			case 404:
			case 401:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.sleep_sound";
				break;
			case 407:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.sleep_summary_sound";
				break;
			case 406:
				type = "audio/wav";
				break;
			case 405:
				type = "vnd.android.cursor.item/vnd.com.sport.smartalarm.googleplay.free.sleep_sound";
				break;
			case 501:
			case 504:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.music_bundle";
				break;
			case 502:
			case 503:
				type = "vnd.android.cursor.item/vnd.com.sport.smartalarm.googleplay.free.music_bundle";
				break;
			case 602:
			case 605:
			case 606:
			case 607:
				// Codes 605, 606 and 607 are reported as single items, even though their
				// selections (product id, downloaded state, no bundle) are not keyed by _id.
				type = "vnd.android.cursor.item/vnd.com.sport.smartalarm.googleplay.free.music_track";
				break;
			case 601:
			case 603:
			case 604:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.music_track";
				break;
			case 1601:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.favorite_music_track";
				break;
			case 1602:
			case 1603:
				type = "vnd.android.cursor.item/vnd.com.sport.smartalarm.googleplay.free.favorite_music_track";
				break;
			case 1001:
			case 1003:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.weather";
				break;
			case 1002:
				type = "vnd.android.cursor.item/vnd.com.sport.smartalarm.googleplay.free.weather";
				break;
			case 1101:
			case 1103:
			case 1104:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.alarm";
				break;
			case 1102:
				type = "vnd.android.cursor.item/vnd.com.sport.smartalarm.googleplay.free.alarm";
				break;
			case 1201:
			case 1202:
			case 1203:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.music_track_music_bundle_ref";
				break;
			case 1301:
			case 1302:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.sleep_record_sleep_phase_ref";
				break;
			case 1401:
				type = "vnd.android.cursor.dir/vnd.com.sport.smartalarm.googleplay.free.sleep_sound_sleep_record_ref";
				break;
			case 1501:
				type = "image/png";
				break;
			default:
				type = null;
		}
		return type;
	}

	/**
	 * Most codes return a static column map. Codes 208, 406 and 1501 build one for each request
	 * from the Uri and the projection the caller asked for. An unmatched Uri gives null.
	 */
	Map<String, String> getProjectionMap(String[] projection) {
		Map<String, String> projectionMap;

		switch (match) {
			case 201:
			case 202:
			case 206:
				projectionMap = SleepRecordTable.PROJECTION_MAP;
				break;
			case 208:
				projectionMap = SleepRecordProjection.buildProjectionMap(uri, projection);
				break;
			case 203:
				projectionMap = SleepSummaryRecordTable.PROJECTION_MAP;
				break;
			case 204:
			case 205:
				projectionMap = SleepRecordSummaryDateTable.PROJECTION_MAP;
				break;
			case 302:
			case 303:
			case 304:
			case 301:
				projectionMap = SleepPhaseTable.PROJECTION_MAP;
				break;
			case 401:
			case 405:
			case 403:
			case 402:
			case 404:
				projectionMap = SleepSoundTable.PROJECTION_MAP;
				break;
			case 406:
				projectionMap = SleepSoundProjection.buildProjectionMap(uri, projection);
				break;
			case 407:
				projectionMap = SleepSummarySoundTable.PROJECTION_MAP;
				break;
			case 501:
			case 502:
			case 503:
			case 504:
				projectionMap = MusicBundles.projectionMap;
				break;
			case 601:
			case 602:
			case 603:
			case 604:
			case 605:
			case 606:
			case 607:
				projectionMap = MusicTracks.projectionMap;
				break;
			case 1601:
			case 1602:
			case 1603:
				projectionMap = FavoriteMusicTracks.projectionMap;
				break;
			case 1001:
			case 1002:
			case 1003:
				projectionMap = WeatherContract.PROJECTION_MAP;
				break;
			case 1101:
			case 1102:
			case 1104:
			case 1103:
				projectionMap = AlarmContract.projectionMap;
				break;
			case 1201:
			case 1202:
			case 1203:
				projectionMap = MusicTrackBundleView.columnMap;
				break;
			case 1301:
			case 1302:
				projectionMap = SleepRecordPhaseJoin.PROJECTION_MAP;
				break;
			case 1401:
				projectionMap = SleepSoundRecordJoin.PROJECTION_MAP;
				break;
			case 1501:
				projectionMap = SleepPhaseProjection.buildProjectionMap(uri, projection);
				break;
			default:
				projectionMap = null;
		}
		return projectionMap;
	}

	/**
	 * Unlike getType and getProjectionMap, an unmatched code throws IllegalArgumentException here
	 * rather than returning null.
	 */
	String getTableName() {
		String tableName = null;
		switch (match) {
			case 201:
			case 202:
			case 208:
			case 206:
				tableName = "sleep_record";
				break;
			// The summary codes 203, 204/205 and 407 read the base tables. Their different results
			// come from their own projection maps and, for 204/205, from getGroupBy.
			case 203:
				tableName = "sleep_record";
				break;
			case 204:
			case 205:
				tableName = "sleep_record";
				break;
			case 301:
			case 303:
			case 304:
			case 302:
				tableName = "sleep_phase";
				break;
			case 401:
			case 405:
			case 402:
			case 403:
			case 404:
			case 406:
				tableName = "sleep_sound";
				break;
			case 407:
				tableName = "sleep_sound";
				break;
			case 501:
			case 502:
			case 503:
			case 504:
				tableName = "music_bundle";
				break;
			case 601:
			case 602:
			case 603:
			case 604:
			case 605:
			case 606:
			case 607:
				tableName = "music_track";
				break;
			case 1601:
			case 1602:
			case 1603:
				tableName = "favorite_music_track";
				break;
			case 1001:
			case 1002:
			case 1003:
				tableName = "weather";
				break;
			case 1101:
			case 1102:
			case 1104:
			case 1103:
				tableName = "alarm";
				break;
			case 1201:
			case 1202:
			case 1203:
				// These join strings are used as the FROM clause. The LEFT JOIN keeps rows from
				// the left table that have no partner, with the right table's columns null.
				tableName = "music_track LEFT JOIN music_bundle ON (music_track.music_bundle_id=music_bundle._id)";
				break;
			case 1301:
			case 1302:
				tableName = "sleep_record LEFT JOIN sleep_phase ON (sleep_record._id=sleep_phase.sleep_record_id)";
				break;
			case 1401:
				tableName = "sleep_sound LEFT JOIN sleep_record ON (sleep_sound.sleep_record_id=sleep_record._id)";
				break;
			case 1501:
				tableName = "sleep_phase LEFT JOIN sleep_record ON (sleep_phase.sleep_record_id=sleep_record._id)";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return tableName;
	}

	/**
	 * Builds the WHERE conditions from the Uri. Codes with no branch, collection codes and
	 * unmatched Uris get an empty builder, so no row filter is added here.
	 */
	SelectionBuilder getSelection() {
		SelectionBuilder selection = new SelectionBuilder();
		switch (match) {
			case 202:
			case 208:
				// ContentUris.parseId reads the last path segment, which is the record id for both
				// sleep_record/# and sleep_record/openable/#.
				selection.whereColumn("sleep_record._id", "=", ContentUris.parseId(uri));
				break;
			case 206:
				selection.whereColumn("sleep_record.share_url_status", "=", SleepRecord.SyncStatus.IN_PROGRESS.getCode());
				break;
			case 201:
				break;
			case 205:
				// For sleep_record_summary_date/year/2015/month/0/day/7 the segments are
				// [sleep_record_summary_date, year, 2015, month, 0, day, 7], so the values sit at
				// indices 2, 4 and 6.
				List<String> recordSummaryDatePathSegments = uri.getPathSegments();
				if (recordSummaryDatePathSegments != null) {
					String year = recordSummaryDatePathSegments.get(2);
					// The month in the Uri is zero-based: 0 becomes "1".
					int monthInt = Integer.valueOf(recordSummaryDatePathSegments
							.get(4)) + 1;
					String month = String.valueOf(monthInt);

					String day = recordSummaryDatePathSegments.get(6);
					// Dates are stored as Unix seconds, so STRFTIME converts end_date to local
					// time. LTRIM removes the leading zero ("01" becomes "1") so the unpadded
					// month and day strings can match.
					selection.whereColumn("STRFTIME('%Y',sleep_record.end_date, 'unixepoch', 'localtime')", "=",
							year);
					selection.whereColumn("LTRIM(STRFTIME('%m',sleep_record.end_date, 'unixepoch', 'localtime'), '0')",
							"=", month);
					selection.whereColumn("LTRIM(STRFTIME('%d',sleep_record.end_date, 'unixepoch', 'localtime'), '0')",
							"=", day);
				}
				break;
			case 405:
			case 406:
				selection.whereColumn("sleep_sound._id", "=", ContentUris.parseId(uri));
				break;
			case 402:
				List<String> soundDayPathSegments = uri.getPathSegments();
				if (soundDayPathSegments != null) {
					String year = soundDayPathSegments.get(2);
					int monthInt = Integer.valueOf(soundDayPathSegments.get(4)) + 1;
					String month = String.valueOf(monthInt);

					String day = soundDayPathSegments.get(6);
					// A sound is placed on the day its end falls on: start_date plus
					// durationSeconds, not start_date alone.
					selection.whereColumn(
							"STRFTIME('%Y',sleep_sound.start_date+sleep_sound.durationSeconds, 'unixepoch', 'localtime')",
							"=", year);
					selection.whereColumn(
							"LTRIM(STRFTIME('%m',sleep_sound.start_date+sleep_sound.durationSeconds, 'unixepoch', 'localtime'), '0')",
							"=", month);
					selection.whereColumn(
							"LTRIM(STRFTIME('%d',sleep_sound.start_date+sleep_sound.durationSeconds, 'unixepoch', 'localtime'), '0')",
							"=", day);
				}
				break;
			case 403:
				selection.whereColumn("sleep_sound.sleep_record_id", "=", ContentUris.parseId(uri));
				break;
			case 401:
				break;
			case 404:
				List<String> soundRangePathSegments = uri.getPathSegments();
				if (soundRangePathSegments != null) {
					// For sleep_sound/date_range/100/200 the bounds are segments 2 and 3. Both
					// comparisons are strict, so a sound starting exactly at 100 or 200 is left
					// out.
					String from = soundRangePathSegments.get(2);
					String to = soundRangePathSegments.get(3);
					selection.whereColumn("sleep_sound.start_date", ">", from);
					selection.whereColumn("sleep_sound.start_date", "<", to);
				}
				break;
			case 302:
				selection.whereColumn("sleep_phase._id", "=", ContentUris.parseId(uri));
				break;
			case 304:
				selection.whereColumn("sleep_phase.sleep_record_id", "=", ContentUris.parseId(uri));
				break;
			case 301:
				break;
			case 303:
				List<String> phaseRangePathSegments = uri.getPathSegments();
				if (phaseRangePathSegments != null) {
					String from = phaseRangePathSegments.get(2);
					String to = phaseRangePathSegments.get(3);
					selection.whereColumn("sleep_phase.start_date", ">", from);
					selection.whereColumn("sleep_phase.start_date", "<", to);
				}
				break;
			case 203:
				break;
			case 407:
				break;
			case 502:
				selection.whereColumn("music_bundle._id", "=", ContentUris.parseId(uri));
				break;
			case 503:
				selection.whereColumn("music_bundle.product_id", "=", uri.getLastPathSegment());
				break;
			case 501:
				break;
			case 504:
				// parseId takes the last segment, which for this pattern is the music_tracks_state
				// value, not a row id.
				selection.whereColumn("music_bundle.music_tracks_state", "=", ContentUris.parseId(uri));
				break;
			case 602:
				selection.whereColumn("music_track._id", "=", ContentUris.parseId(uri));
				break;
			case 603:
				selection.whereColumn("music_track.music_bundle_id", "=", ContentUris.parseId(uri));
				break;
			case 604:
				List<String> musicTrackPath = uri.getPathSegments();
				// For music_track/music_bundle/3/tracks_state/1 the bundle id is segment 2 ("3")
				// and the state is segment 4 ("1").
				String bundleId = musicTrackPath.get(2);
				String state = musicTrackPath.get(4);
				selection.whereColumn("music_track.music_bundle_id", "=", bundleId);
				selection.whereColumn("music_track.source_state", "=", state);
				break;
			case 605:
				selection.whereColumn("music_track.product_id", "=", uri.getLastPathSegment());
				break;
			case 606:
				// Compares with the enum ordinal, so stored values depend on the order of
				// DownloadState constants; reordering them changes which rows match.
				selection.whereColumn("music_track.source_state", "=", DownloadState.DOWNLOADED.ordinal());
				break;
			case 607:
				// Tracks with no bundle id are the ones this code returns.
				selection.where("music_track.music_bundle_id IS NULL");
				break;
			case 601:
				break;
			case 1602:
				selection.whereColumn("favorite_music_track._id", "=", ContentUris.parseId(uri));
				break;
			case 1603:
				List<String> musicTrackPathSegments = uri.getPathSegments();
				// Segment 2 holds the track_id value and segment 4 the music_type value, as laid
				// out in favorite_music_track/track_id/#/music_type/#.
				String musicTypeId = musicTrackPathSegments.get(2);
				String musicType = musicTrackPathSegments.get(4);
				selection.whereColumn("favorite_music_track.track_id", "=", musicTypeId);
				selection.whereColumn("favorite_music_track.music_type", "=", musicType);
				break;
			case 1601:
				break;
			case 1002:
				selection.whereColumn("weather._id", "=", ContentUris.parseId(uri));
				break;
			case 1003:
				if (uri.getPathSegments() != null) {
					String type = (String) uri.getPathSegments().get(2);
					String date = (String) uri.getPathSegments().get(4);
					selection.whereColumn("weather.type", "=", type);
					// Inclusive lower bound: weather rows of the given type dated on or after the
					// Uri's date.
					selection.whereColumn("weather.date", ">=", date);
				}
				break;
			case 1001:
				break;
			case 1102:
				selection.whereColumn("alarm._id", "=", ContentUris.parseId(uri));
				break;
			case 1103:
				// The ordinals are placed into the SQL text directly, so as with DownloadState,
				// this filter depends on the order of the AlarmState constants.
				selection.where("alarm.state IN ("
						+ AlarmState.ENABLED.ordinal() + "," + AlarmState.SNOOZED.ordinal() + ")");
				break;
			case 1101:
				break;
			case 1104:
				List<String> alarmSnoozePathSegments = uri.getPathSegments();
				if (alarmSnoozePathSegments != null) {
					String hour = alarmSnoozePathSegments.get(2);
					String minute = alarmSnoozePathSegments.get(4);
					selection.whereColumn("alarm.hour", "=", hour);
					selection.whereColumn("alarm.minutes", "=", minute);
				}
				break;
			case 1202:
				selection.whereColumn("music_bundle.music_tracks_state", "=", ContentUris.parseId(uri));
				break;
			case 1203:
				// Keeps only tracks with a bundle id above 0, then adds a condition on preloaded
				// or bundle state. The state comes from the last segment and is passed as the
				// bound argument for the "?".
				selection.where("music_track.music_bundle_id>0").where(
						"music_track.preloaded=1 OR music_bundle.music_tracks_state=?",
								String.valueOf(ContentUris.parseId(uri)));
				break;
			case 1201:
				break;
			case 1302:
				List<String> recordPhaseJoinPathSegments = uri.getPathSegments();
				if (recordPhaseJoinPathSegments != null) {
					// Same year/month/day layout and zero-based month as code 205, but applied to
					// the record/phase join, so every phase row of a matching record is returned.
					String year = recordPhaseJoinPathSegments.get(2);
					int monthInt = Integer.valueOf(recordPhaseJoinPathSegments
							.get(4)) + 1;
					String month = String.valueOf(monthInt);
					String day = recordPhaseJoinPathSegments.get(6);
					selection.whereColumn("STRFTIME('%Y',sleep_record.end_date, 'unixepoch', 'localtime')", "=",
							year);
					selection.whereColumn("LTRIM(STRFTIME('%m',sleep_record.end_date, 'unixepoch', 'localtime'), '0')",
							"=", month);
					selection.whereColumn("LTRIM(STRFTIME('%d',sleep_record.end_date, 'unixepoch', 'localtime'), '0')",
							"=", day);
				}
				break;
			case 1301:
				break;
			case 1401:
				List<String> sleepSoundRecordJoinPathSegments = uri.getPathSegments();
				if (sleepSoundRecordJoinPathSegments != null) {
					// Sounds are chosen by the end date of the joined sleep record, not by the
					// sound's own start or duration as in code 402.
					String year = sleepSoundRecordJoinPathSegments.get(2);
					int monthInt = Integer.valueOf(sleepSoundRecordJoinPathSegments
							.get(4)) + 1;
					String month = String.valueOf(monthInt);
					String day = sleepSoundRecordJoinPathSegments.get(6);
					selection.whereColumn("STRFTIME('%Y',sleep_record.end_date, 'unixepoch', 'localtime')", "=",
							year);
					selection.whereColumn("LTRIM(STRFTIME('%m',sleep_record.end_date, 'unixepoch', 'localtime'), '0')",
							"=", month);
					selection.whereColumn("LTRIM(STRFTIME('%d',sleep_record.end_date, 'unixepoch', 'localtime'), '0')",
							"=", day);
				}
				break;
			case 1501:
				List<String> sleepPhaseProjectionPathSegments = uri.getPathSegments();
				if (sleepPhaseProjectionPathSegments != null) {
					// Indices are 3, 5 and 7 because of the extra "openable" segment; the month is
					// still zero-based and gets 1 added.
					String year = sleepPhaseProjectionPathSegments.get(3);
					int monthInt = Integer.valueOf(sleepPhaseProjectionPathSegments
							.get(5)) + 1;
					String month = String.valueOf(monthInt);
					String day = sleepPhaseProjectionPathSegments.get(7);
					selection.whereColumn("STRFTIME('%Y',sleep_record.end_date, 'unixepoch', 'localtime')", "=",
							year);
					selection.whereColumn("LTRIM(STRFTIME('%m',sleep_record.end_date, 'unixepoch', 'localtime'), '0')",
							"=", month);
					selection.whereColumn("LTRIM(STRFTIME('%d',sleep_record.end_date, 'unixepoch', 'localtime'), '0')",
							"=", day);
				}
				break;
		}
		return selection;
	}

	/**
	 * Only the summary-date codes 204 and 205 group rows, by the column named
	 * sleep_record_summary_date_date; every other code gets null, meaning no GROUP BY.
	 */
	String getGroupBy() {
		String groupBy;
		switch (match) {

			case 204:
			case 205:
				groupBy = "sleep_record_summary_date_date";
				break;
			default:
				groupBy = null;
		}

		return groupBy;
	}

	/**
	 * Code 1501 is always limited to one row, whatever the query says. Other codes use the "limit"
	 * query parameter set by withLimit, or null when it is absent, meaning no limit.
	 */
	public String getLimit() {
		String limit;
		switch (match) {
			case 1501:
				limit = "1";
				break;
			default:
				limit = uri.getQueryParameter("limit");
		}
		return limit;
	}

	/**
	 * Codes 602 and 406 build a domain object from the given cursor and open the file path it
	 * holds as read-only. Codes 208 and 1501 ignore the cursor: they query sleep phases, draw a
	 * Timeline and return the captured PNG. A null path or any other code raises
	 * FileNotFoundException.
	 */
	public ParcelFileDescriptor openFile(final Context context, final Cursor cursor) throws FileNotFoundException {
		File fileToOpen;

		switch (this.match) {
			case 602:
				MusicTrack musicTrack = new MusicTrack.MusicTrackBuilder(
						RingtoneSource.APP_DOWNLOADED, cursor).build();
				fileToOpen = musicTrack.sourceInfo.path;
				if (fileToOpen != null) {
					return ParcelFileDescriptor.open(fileToOpen, ParcelFileDescriptor.MODE_READ_ONLY);
				}
				throw new FileNotFoundException("Path empty for " + this.uri);
			case 406:
				SleepSound sleepSound = new SleepSound(cursor);
				fileToOpen = sleepSound.path;
				if (fileToOpen == null) {
					throw new FileNotFoundException("Path empty for " + fileToOpen);
				}
				return ParcelFileDescriptor.open(fileToOpen, ParcelFileDescriptor.MODE_READ_ONLY);
			case 208:
				// The record id comes from the last segment of sleep_record/openable/#, and the
				// phases of that record are read through the content resolver.
				Uri recordUri = SleepPhaseTable
						.getRecordPhasesUri(ContentUris.parseId(this.uri));

				// start begins at the current time and only moves earlier. end starts at the Time
				// default and only moves later. Example: phases 23:00 to 01:00 and 01:00 to 06:30
				// give a range from 23:00 to 06:30. With no phases, start stays at now and end is
				// never moved.
				final Time start = new Time();
				final Time end = new Time();
				start.setToNow();
				ArrayList phaseEntries = new ArrayList<>();

				SleepPhaseTable.forEachPhase(context.getContentResolver(), recordUri,
						new SleepPhaseTable.SleepPhaseConsumer() {
					@Override
					public void accept(SleepPhase phase) {
						phaseEntries.add(phase.createTimelineEntry(context));
						if (start.after(phase.startDate)) {
							start.set(phase.startDate);
						}
						if (end.before(phase.endDate)) {
							end.set(phase.endDate);
						}
					}
				});
				Timeline timeline = new Timeline(context);
				timeline.setSegments(start, end, phaseEntries);

				// The image is always captured at 400 by 380 pixels, the same size used for code
				// 1501.
				final int width = 400;
				final int height = 380;
				final String extension = ".png";
				File file = null;
				try {
					file = ViewCapture.captureView(timeline, width, height, extension);
				} catch (IOException e) {
					// The IOException is logged and turned into FileNotFoundException, the only
					// checked exception this method declares.
					Log.e(null, null, e);
					throw new FileNotFoundException("Unknown uri: " + recordUri);
				}
				if (file == null) {
					throw new FileNotFoundException("Path empty for " + recordUri);
				}
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			case 1501:
				List<String> projectionPathSegments = this.uri.getPathSegments();
				if (projectionPathSegments != null) {
					// Passes the year, zero-based month and day from segments 3, 5 and 7 on to the
					// record/phase join date Uri.
					Uri sleepPhaseDateUri = SleepRecordPhaseJoin.getDateUri(
							Integer.valueOf(projectionPathSegments.get(3)),
							Integer.valueOf(projectionPathSegments.get(5)),
							Integer.valueOf(projectionPathSegments.get(7)));

					final Time startTime = new Time();
					final Time endTime = new Time();
					startTime.setToNow();
					ArrayList entries = new ArrayList<>();
					SleepRecordPhaseJoin.forEachRecordPhase(context.getContentResolver(), sleepPhaseDateUri,
							new SleepRecordPhaseJoin.SleepRecordPhaseConsumer() {
								@Override
								public void accept(SleepRecord record, SleepPhase phase) {
									// Record start and end dates widen the range even when the
									// record has no phases. A phase whose id is 0 adds no timeline
									// entry and does not move the bounds.
									if (startTime.after(record.startDate)) {
										startTime.set(record.startDate);
									}
									if (endTime.before(record.endDate)) {
										endTime.set(record.endDate);
									}
									if (phase.id != 0) {
										entries.add(phase.createTimelineEntry(context));
										if (startTime.after(phase.startDate)) {
											startTime.set(phase.startDate);
										}
										if (endTime.before(phase.endDate)) {
											endTime.set(phase.endDate);
										}
									}
								}
							});
					// This assigns the timeline local declared under case 208; the switch cases
					// share one scope, so no new declaration is needed.
					timeline = new Timeline(context);
					timeline.setSegments(startTime, endTime, entries);
					File captureViewFile = null;
					try {
						captureViewFile = ViewCapture.captureView(timeline, 400, 380, ".png");
					} catch (IOException e) {
						Log.e(null, null, e);
						throw new FileNotFoundException("Unknown uri: " + sleepPhaseDateUri);
					}
					if (captureViewFile == null) {
						throw new FileNotFoundException("Path empty for " + sleepPhaseDateUri);
					}
					return ParcelFileDescriptor.open(captureViewFile, ParcelFileDescriptor.MODE_READ_ONLY);
				}
			// Also reached when code 1501 finds no path segments, since control falls through from
			// the if block to this throw.
			default:
				throw new FileNotFoundException("Unknown uri: " + this.uri);
		}
	}

	/**
	 * Calls getTableName, so for an unmatched Uri this throws IllegalArgumentException instead of
	 * returning a string.
	 */
	@Override
	public String toString() {
		return "SqlArguments [uri=" + uri + ", match=" + match
				+ ", projectionMap=" + getProjectionMap(null) + ", tableName="
				+ getTableName() + ", whereClause="
				+ getSelection().where(null) + "]";
	}

}
