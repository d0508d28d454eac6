/*
 * Describes the sleep_sound table: its URIs, column list, alias map and schema SQL. getSchema
 * creates the table with its triggers for a new database, and on any upgrade re-emits only the
 * triggers. The triggers keep sleep_record's noise totals in step when a sound row is deleted, and
 * pass the sound's path to the _DELETE_FILE SQL function.
 */
package com.dravitro.smartalarm.provider.query;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public final class SleepSoundTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_sound");
    public static final String[] PROJECTION = {
            BaseColumns._ID,
            "sleep_sound__id",
            "sleep_sound_sleep_record_id",
            "sleep_sound_start_date",
            "sleep_sound_durationSeconds",
            "sleep_sound_path"
    };
    public static final Map<String, String> PROJECTION_MAP = new HashMap<>();

    static {
        // _id has no alias, so it comes back as _id. The prefixed aliases let these columns sit
        // beside sleep_record columns in SleepSoundRecordJoin.
        PROJECTION_MAP.put(BaseColumns._ID, "sleep_sound._id");
        PROJECTION_MAP.put("sleep_sound__id", "sleep_sound._id AS sleep_sound__id");
        PROJECTION_MAP.put("sleep_sound_sleep_record_id", "sleep_sound.sleep_record_id AS sleep_sound_sleep_record_id");
        PROJECTION_MAP.put("sleep_sound_start_date", "sleep_sound.start_date AS sleep_sound_start_date");
        PROJECTION_MAP.put("sleep_sound_durationSeconds", "sleep_sound.durationSeconds AS sleep_sound_durationSeconds");
        PROJECTION_MAP.put("sleep_sound_path", "sleep_sound.path AS sleep_sound_path");
    }

    public static Uri getItemUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * Appends sleep_record/<id>; id 42 gives .../sleep_sound/sleep_record/42.
     */
    public static Uri getRecordSoundsUri(long sleepRecordId) {
        return CONTENT_URI.buildUpon()
                .appendEncodedPath("sleep_record")
                .appendEncodedPath(String.valueOf(sleepRecordId))
                .build();
    }

    /**
     * Any nonzero oldSchema gets the trigger SQL, so the triggers are dropped and recreated on
     * every upgrade regardless of version.
     */
    public static String getSchema(int oldSchema, int newSchema) {
        if (oldSchema == 0) {
            return buildTableSql();
        }
        StringBuilder builder = new StringBuilder();
        builder.append(buildTriggerSql());
        return builder.toString();
    }


    /**
     * INITIAL SCHEMA SQL
     */
    private static String buildTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS ").append("sleep_sound");
        sql.append("//");
        sql.append("CREATE TABLE ").append("sleep_sound").append("(");
        sql.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
        sql.append("sleep_record_id").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("start_date").append(" INTEGER NOT NULL DEFAULT 0,");
        sql.append("durationSeconds").append(" INTEGER NOT NULL DEFAULT 0,");
        // path is NOT NULL with an empty-string default, so a row inserted without a path still
        // satisfies the constraint.
        sql.append("path").append(" TEXT NOT NULL DEFAULT ''");
        sql.append(")");
        sql.append("//");
        sql.append(buildTriggerSql());
        return sql.toString();
    }

    /**
     * Builds two AFTER DELETE triggers: one adjusts the parent record, the other hands the deleted
     * row's path to _DELETE_FILE. Each is dropped before being created, so rerunning replaces it.
     */
    private static String buildTriggerSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("DROP TRIGGER IF EXISTS ").append("sleep_sound").append("_delete_").append("sleep_record");
        builder.append("//");
        builder.append("CREATE TRIGGER ").append("sleep_sound").append("_delete_").append("sleep_record").append(" AFTER DELETE ON ").append("sleep_sound").append(" FOR EACH ROW BEGIN");
        // Lowers noise_count by 1 and noise_duration by the deleted sound's durationSeconds,
        // clamping both at 0 with the two-argument MAX. For example, noise_duration 30 minus a
        // 45-second sound gives 0, not -15.
        builder.append(" UPDATE ").append("sleep_record")
                .append(" SET ")
                .append("noise_count")
                .append("=MAX(").append("noise_count").append("-1, 0)")
                .append(", ")
                .append("noise_duration")
                .append("=MAX(").append("noise_duration").append("-OLD.").append("durationSeconds").append(", 0)")
                .append(" WHERE ").append(BaseColumns._ID).append(" = OLD.").append("sleep_record_id").append(";");
        builder.append("END");
        builder.append("//");
        // Dropping first means the following CREATE TRIGGER IF NOT EXISTS always installs the
        // current body rather than keeping an older one.
        builder.append("DROP TRIGGER IF EXISTS ").append("sleep_sound").append("_cleanup;");
        builder.append("//");
        // removes the file at the deleted row's path
        builder.append("CREATE TRIGGER IF NOT EXISTS ").append("sleep_sound").append("_cleanup").append(" AFTER DELETE ON ").append("sleep_sound").append(" BEGIN SELECT _DELETE_FILE(old.").append("path").append("); END");
        return builder.toString();
    }
}
