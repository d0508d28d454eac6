/*
 * Describes the sleep_phase table: its content URIs, the client-side column list, the alias map
 * and the creation SQL. forEachPhase queries a URI with PROJECTION and hands each row to a
 * callback as a SleepPhase built from the cursor. getSchema supplies SQL only when the database
 * has no prior schema.
 */
package com.dravitro.smartalarm.provider.query;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dravitro.smartalarm.provider.domain.SleepPhase;

import java.util.HashMap;
import java.util.Map;

public final class SleepPhaseTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_phase");

    /**
     * Each name here has a matching key in PROJECTION_MAP, so the provider can translate it into a
     * qualified column.
     */
    public static final String[] PROJECTION = {
            BaseColumns._ID,
            "sleep_phase__id",
            "sleep_phase_sleep_record_id",
            "sleep_phase_type",
            "sleep_phase_start_date",
            "sleep_phase_end_date"
    };
    public static final Map<String, String> PROJECTION_MAP = new HashMap<>();

    static {
        // _ID maps to the bare qualified column with no alias, so the result column keeps the name
        // _id. The prefixed aliases keep the other names distinct when this map is merged into the
        // join maps.
        PROJECTION_MAP.put(BaseColumns._ID, "sleep_phase._id");
        PROJECTION_MAP.put("sleep_phase__id", "sleep_phase._id AS sleep_phase__id");
        PROJECTION_MAP.put("sleep_phase_sleep_record_id", "sleep_phase.sleep_record_id AS sleep_phase_sleep_record_id");
        PROJECTION_MAP.put("sleep_phase_type", "sleep_phase.type AS sleep_phase_type");
        PROJECTION_MAP.put("sleep_phase_start_date", "sleep_phase.start_date AS sleep_phase_start_date");
        PROJECTION_MAP.put("sleep_phase_end_date", "sleep_phase.end_date AS sleep_phase_end_date");
    }

    public static Uri getItemUri(long itemId) {
        return ContentUris.withAppendedId(CONTENT_URI, itemId);
    }

    /**
     * Appends sleep_record/<id> to the table URI; for example, id 42 gives
     * .../sleep_phase/sleep_record/42.
     */
    public static Uri getRecordPhasesUri(long sleepRecordId) {
        return CONTENT_URI.buildUpon()
                .appendEncodedPath("sleep_record")
                .appendEncodedPath(String.valueOf(sleepRecordId))
                .build();
    }

    /**
     * Rewinds to before the first row so that moveToNext visits row 0 first. A null cursor means
     * the action is never called. The finally block closes the cursor even if the consumer throws.
     */
    public static void forEachPhase(final ContentResolver contentResolver, final Uri uri, SleepPhaseConsumer action) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, PROJECTION, null, null, null);
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    action.accept(new SleepPhase(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the full creation script only for a fresh database (oldSchema 0). Every upgrade
     * returns null, so this table gets no upgrade statements.
     */
    public static String getSchema(int oldSchema, int newSchema) {
        if (oldSchema == 0) {
            return buildTableSql();
        }
        return null;
    }


    /**
     * INITIAL SCHEMA SQL
     */
    private static String buildTableSql() {
        // Statements are separated by the marker "//" rather than semicolons. DROP comes before
        // CREATE, so running the script discards any existing table and its rows.
        StringBuilder sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS ").append("sleep_phase");
        sql.append("//");
        sql.append("CREATE TABLE ").append("sleep_phase").append("(");
        // With ON CONFLICT IGNORE, inserting an _id that already exists keeps the stored row and
        // skips the new one.
        sql.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
        sql.append("sleep_record_id").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("type").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("start_date").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("end_date").append(" INTEGER NOT NULL DEFAULT 0");
        sql.append(")");
        return sql.toString();
    }

    /**
     * Callback for forEachPhase, called once per row in cursor order.
     */
    public interface SleepPhaseConsumer {
        void accept(SleepPhase phase);
    }

}
