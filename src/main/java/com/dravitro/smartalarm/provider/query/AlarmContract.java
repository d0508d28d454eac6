/*
 * Describes the alarm table and reads it back. Each column is read under an alarm_ prefix, and
 * projectionMap pairs each such name with an "alarm.column AS alarm_column" expression.
 * getSchemaSql and insertDefaults build a fresh table and its starting rows. queryById and
 * queryNextAlarm go through queryAlarms, which goes through forEachAlarm; that method owns the
 * cursor and turns each row into an Alarm.
 */
package com.dravitro.smartalarm.provider.query;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.constants.AlarmStrategy;
import com.dravitro.smartalarm.constants.ClockFace;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.constants.SleepMode;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.MusicTrack;
import com.dravitro.smartalarm.util.ListFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contract for the alarm table: URIs, prefixed column names, schema SQL, the default alarms and
 * query helpers.
 */
public final class AlarmContract {
	public static final Uri contentUri = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/alarm");
	public static final Uri CONTENT_URI = contentUri;

	/**
	 * Entry 0 must stay "_id": getSchemaSql declares it on its own as the primary key and starts
	 * its loop at index 1.
	 */
	private static final String[] columns = {
			"_id", "sleep_record_id", "state", "hour", "minutes", "current_watch", "date_started",
			"date_snoozed", "wake_up_music_track_id", "wake_up_music_track_uri", "wake_up_music_track_type",
			"wake_up_window", "wake_up_vibrate", "chill_out_music_enabled", "chill_out_music_track_id",
			"chill_out_music_track_uri", "chill_out_music_track_type", "chill_out_duration",
			"sleep_mode_type", "sleep_mode_phase", "sleep_mode_noise", "sleep_mode_alarm_mode"
	};

	/**
	 * One slot longer than columns: slot 0 holds the bare "_id" and the rest hold prefixed names,
	 * so the id is read both as _id and as alarm__id.
	 */
	public static final String[] projection = new String[columns.length + 1];
	public static final String[] PROJECTION = projection;

	public static final Map<String, String> projectionMap = new HashMap<String, String>();

	static {
		projection[0] = "_id";
		projectionMap.put("_id", "alarm._id");
		// For example, "state" becomes the projection name "alarm_state" and maps to "alarm.state
		// AS alarm_state".
		for (int i = 0; i < columns.length; i++) {
			projection[i + 1] = "alarm_" + columns[i];
			projectionMap.put("alarm_" + columns[i], "alarm." + columns[i] + " AS alarm_" + columns[i]);
		}
	}

	public static Uri uriForId(long alarmId) {
		return ContentUris.withAppendedId(contentUri, alarmId);
	}

	/**
	 * Alarms in the ENABLED or SNOOZED state.
	 */
	public static Uri enabledUri() {
		return contentUri.buildUpon().appendEncodedPath("enabled").build();
	}

	public static List<Alarm> queryAlarms(ContentResolver resolver, Uri uri) {
		final List<Alarm> alarms = ListFactory.newArrayList();
		forEachAlarm(resolver, uri, new AlarmCallback() {
			@Override
			public void accept(Alarm alarm) {
				alarms.add(alarm);
			}
		});
		return alarms;
	}

	/**
	 * The enabled alarm that rings first, or null when no alarm is enabled.
	 */
	public static Alarm queryNextAlarm(ContentResolver resolver) {
		Alarm next = null;
		for (Alarm alarm : queryAlarms(resolver, enabledUri())) {
			// before() is strict, so on a tie the alarm met first in cursor order is kept; an
			// empty result leaves next null.
			if (next == null || alarm.getNextAlarmTime().before(next.getNextAlarmTime())) {
				next = alarm;
			}
		}
		return next;
	}

	/**
	 * Returns null if no row has this id.
	 */
	public static Alarm queryById(ContentResolver resolver, long alarmId) {
		List<Alarm> alarms = queryAlarms(resolver, uriForId(alarmId));
		// If several rows come back, only the first is returned.
		return alarms.isEmpty() ? null : alarms.get(0);
	}

	/**
	 * Calls the callback once per row while the cursor is open. The cursor is closed even if the
	 * callback throws.
	 */
	public static void forEachAlarm(ContentResolver resolver, Uri uri, AlarmCallback callback) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, projection, null, null, null);
			if (cursor != null) {
				// Puts the cursor before the first row so the loop's first moveToNext lands on row
				// 0.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					callback.accept(new Alarm(cursor));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static String getSchemaSql(int currentVersion, int upgradeVersion) {
		// SQL is built only for a fresh database. From any other version the result is null, which
		// DbHelper.execSQL skips, so later versions never alter this table.
		if (currentVersion != 0) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("DROP TABLE IF EXISTS alarm");
		// DbHelper splits this SQL on "//" and runs each statement by itself.
		builder.append("//");
		builder.append("CREATE TABLE alarm(");
		// An insert that reuses an existing _id is silently dropped rather than failing.
		builder.append("_id INTEGER PRIMARY KEY ON CONFLICT IGNORE");
		for (int i = 1; i < columns.length; i++) {
			builder.append(",").append(columns[i]);
			// Columns ending in _uri become nullable TEXT; every other column is INTEGER NOT NULL
			// DEFAULT 0. Columns insertDefaults leaves out, such as date_started or
			// sleep_mode_noise, therefore start at 0.
			builder.append(columns[i].endsWith("_uri") ? " TEXT" : " INTEGER NOT NULL DEFAULT 0");
		}
		builder.append(")");
		return builder.toString();
	}

	/**
	 * The alarms a new install starts with, waking at 07:00 and 08:00 to the default track in the
	 * smart alarm mode. The track ids follow the music_track seed rows.
	 */
	public static void insertDefaults(SQLiteDatabase db, Context context) {
		for (int hour : new int[]{7, 8}) {
			ContentValues values = new ContentValues();
			// Enums are stored by ordinal. Reordering AlarmState, ClockFace, SleepMode or
			// AlarmStrategy constants would change what existing rows mean.
			values.put("state", AlarmState.NONE.ordinal());
			values.put("hour", hour);
			values.put("minutes", 0);
			values.put("current_watch", ClockFace.ANALOG.ordinal());
			values.put("wake_up_music_track_id", 1);
			values.put("wake_up_music_track_uri", MusicTrack.getRawResourceUri(context, "music_a_new_day").toString());
			values.put("wake_up_music_track_type", RingtoneSource.APP_INTERNAL.getId());
			values.put("wake_up_window", 10);
			values.put("chill_out_music_track_id", 15);
			values.put("chill_out_music_track_uri", MusicTrack.getRawResourceUri(context, "music_ocean_waves").toString());
			values.put("chill_out_music_track_type", RingtoneSource.APP_INTERNAL.getId());
			values.put("chill_out_duration", 15);
			values.put("sleep_mode_type", SleepMode.CALCULATED_ALARM.ordinal());
			values.put("sleep_mode_phase", 1);
			values.put("sleep_mode_alarm_mode", AlarmStrategy.BEST_PHASE.ordinal());
			// With no _id given, SQLite assigns one, so the two rows get consecutive ids on an
			// empty table.
			db.insert("alarm", null, values);
		}
	}

	public interface AlarmCallback {
		void accept(Alarm alarm);
	}
}
