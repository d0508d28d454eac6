/*
 * Describes the sleep_record table: its content URIs, the client-side column list, the alias map,
 * a query helper, and the schema SQL with its delete triggers. queryRecords reads every row at a
 * URI into SleepRecord objects. getSchema returns either the full creation script for a new
 * database or the incremental statements for an older schema version, separated by the marker
 * "//". The triggers tie this table to sleep_phase and sleep_sound by removing their rows when a
 * record is deleted.
 */
package com.dravitro.smartalarm.provider.query;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.util.ListFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SleepRecordTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_record");
    /**
     * Lists 13 columns. The two share_url columns are mapped in PROJECTION_MAP but not listed
     * here, so queries using this array do not return them.
     */
    public static final String[] PROJECTION = {
            BaseColumns._ID,
            "sleep_record__id",
            "sleep_record_alarm_id",
            "sleep_record_start_date",
            "sleep_record_end_date",
            "sleep_record_deep_phases_count",
            "sleep_record_deep_phases_duration",
            "sleep_record_light_phases_count",
            "sleep_record_light_phases_duration",
            "sleep_record_awake_phases_count",
            "sleep_record_awake_phases_duration",
            "sleep_record_noise_count",
            "sleep_record_noise_duration"
    };
    public static final Map<String, String> PROJECTION_MAP = new HashMap<>();

    static {
        // _id has no alias, so a plain query returns it as _id. Both join classes remove this
        // entry so that the joined table's _id takes its place.
        PROJECTION_MAP.put(BaseColumns._ID, "sleep_record._id");
        PROJECTION_MAP.put("sleep_record__id", "sleep_record._id AS sleep_record__id");
        PROJECTION_MAP.put("sleep_record_alarm_id", "sleep_record.alarm_id AS sleep_record_alarm_id");
        PROJECTION_MAP.put("sleep_record_start_date", "sleep_record.start_date AS sleep_record_start_date");
        PROJECTION_MAP.put("sleep_record_end_date", "sleep_record.end_date AS sleep_record_end_date");
        PROJECTION_MAP.put("sleep_record_deep_phases_count", "sleep_record.deep_phases_count AS sleep_record_deep_phases_count");
        PROJECTION_MAP.put("sleep_record_deep_phases_duration", "sleep_record.deep_phases_duration AS sleep_record_deep_phases_duration");
        PROJECTION_MAP.put("sleep_record_light_phases_count", "sleep_record.light_phases_count AS sleep_record_light_phases_count");
        PROJECTION_MAP.put("sleep_record_light_phases_duration", "sleep_record.light_phases_duration AS sleep_record_light_phases_duration");
        PROJECTION_MAP.put("sleep_record_awake_phases_count", "sleep_record.awake_phases_count AS sleep_record_awake_phases_count");
        PROJECTION_MAP.put("sleep_record_awake_phases_duration", "sleep_record.awake_phases_duration AS sleep_record_awake_phases_duration");
        PROJECTION_MAP.put("sleep_record_noise_count", "sleep_record.noise_count AS sleep_record_noise_count");
        PROJECTION_MAP.put("sleep_record_noise_duration", "sleep_record.noise_duration AS sleep_record_noise_duration");
        // These two keys exist only in the map, so a caller can request them by name even though
        // PROJECTION leaves them out.
        PROJECTION_MAP.put("sleep_record_share_url", "sleep_record.share_url AS sleep_record_share_url");
        PROJECTION_MAP.put("sleep_record_share_url_status", "sleep_record.share_url_status AS sleep_record_share_url_status");
    }

    /**
     * Appends the id as the last path segment; id 7 gives .../sleep_record/7.
     */
    public static Uri getItemUri(long sleepRecordId) {
        return ContentUris.withAppendedId(CONTENT_URI, sleepRecordId);
    }

    /**
     * Appends the fixed segment share_url_todo to the table URI.
     */
    public static Uri getShareUrlTodoUri() {
        return CONTENT_URI.buildUpon()
                .appendEncodedPath("share_url_todo")
                .build();
    }

    /**
     * A null cursor yields an empty list. Otherwise every row is read in cursor order, starting
     * from position -1.
     */
    public static List<SleepRecord> queryRecords(final ContentResolver contentResolver, final Uri uri) {
        List<SleepRecord> records = ListFactory.newArrayList();
        Cursor cursor = contentResolver.query(uri, PROJECTION, null, null, null);
        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                records.add(new SleepRecord(cursor));
            }
            cursor.close();
        }
        return records;
    }

    /**
     * The version steps are cumulative. From version 1 or 2, both the triggers and the ALTER
     * statements are emitted; from version 3, only the ALTERs; from version 4 or later, an empty
     * string. For example, oldSchema 2 yields the trigger SQL, "//", then the two ALTER
     * statements, each followed by "//".
     */
    public static String getSchema(int oldSchema, int newSchema) {
        if (oldSchema == 0) {
            return buildTableSql();
        } else {
            StringBuilder builder = new StringBuilder();
            // The trailing separator keeps the last trigger statement apart from the ALTER
            // statements that may follow.
            if (oldSchema < 3) {
                builder.append(buildTriggerSql());
                builder.append("//");
            }
            // Adds the share_url columns that the creation script already contains, so this path
            // runs only on upgrade and never after buildTableSql.
            if (oldSchema < 4) {
                appendUpgradeSql(builder);
            }
            return builder.toString();
        }
    }

    /**
     * INITIAL SCHEMA SQL
     */
    private static String buildTableSql() {
        StringBuilder sql = new StringBuilder();
        // Because the DROP comes first, the creation script discards any existing sleep_record
        // table and its rows.
        sql.append("DROP TABLE IF EXISTS ").append("sleep_record");
        sql.append("//");
        sql.append("CREATE TABLE ").append("sleep_record").append("(");
        // With ON CONFLICT IGNORE, inserting an _id that already exists keeps the stored row and
        // skips the new one.
        sql.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
        sql.append("alarm_id").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("start_date").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("end_date").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("deep_phases_count").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("deep_phases_duration").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("light_phases_count").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("light_phases_duration").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("awake_phases_count").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("awake_phases_duration").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("noise_count").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("noise_duration").append(" INTEGER NOT NULL DEFAULT 0,");
        // share_url is the only nullable column; every other column is NOT NULL with default 0.
        sql.append("share_url").append(" TEXT,");
        sql.append("share_url_status").append(" INTEGER NOT NULL DEFAULT 0");
        sql.append(")");
        // Appending the triggers here gives a new database the same delete behavior as an upgraded
        // one.
        sql.append("//");
        sql.append(buildTriggerSql());
        return sql.toString();
    }

    /**
     * Builds two BEFORE DELETE triggers. They delete the sleep_phase and sleep_sound rows whose
     * sleep_record_id equals the deleted record's _id, so child rows go before their record. Each
     * trigger is dropped first, so rerunning the script replaces it. Deleting sleep_sound rows
     * here also fires that table's own delete triggers.
     */
    private static String buildTriggerSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("DROP TRIGGER IF EXISTS ").append("sleep_record").append("_delete_").append("sleep_phase");
        builder.append("//");
        builder.append("CREATE TRIGGER ").append("sleep_record").append("_delete_").append("sleep_phase").append(" BEFORE DELETE ON ").append("sleep_record").append(" FOR EACH ROW BEGIN");
        builder.append(" DELETE FROM ").append("sleep_phase").append(" WHERE ").append("sleep_record_id").append(" = OLD.").append(BaseColumns._ID).append(";");
        builder.append("END");
        builder.append("//");
        builder.append("DROP TRIGGER IF EXISTS ").append("sleep_record").append("_delete_").append("sleep_sound");
        builder.append("//");
        builder.append("CREATE TRIGGER ").append("sleep_record").append("_delete_").append("sleep_sound").append(" BEFORE DELETE ON ").append("sleep_record").append(" FOR EACH ROW BEGIN");
        builder.append(" DELETE FROM ").append("sleep_sound").append(" WHERE ").append("sleep_record_id").append(" = OLD.").append(BaseColumns._ID).append(";");
        builder.append("END");
        return builder.toString();
    }

    /**
     * Each ALTER ends with a semicolon and the "//" marker, so the upgrade text always ends with
     * "//". Pairing NOT NULL with DEFAULT 0 lets SQLite add the column to a table that already has
     * rows.
     */
    private static void appendUpgradeSql(StringBuilder sql) {
        sql.append("ALTER TABLE ").append("sleep_record").append(" ADD ").append("share_url").append(" TEXT;");
        sql.append("//");
        sql.append("ALTER TABLE ").append("sleep_record").append(" ADD ").append("share_url_status").append(" INTEGER NOT NULL DEFAULT 0;");
        sql.append("//");
    }
}
