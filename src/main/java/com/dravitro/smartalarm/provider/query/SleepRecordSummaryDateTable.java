/*
 * Defines aggregate SQL expressions that summarize sleep records by date: the earliest start time,
 * the latest end time, the total duration, and summed phase and noise figures. Because the
 * expressions use MIN, MAX and SUM, the grouping applied by the query decides what each row
 * covers. The class holds only the URI, the column list and the alias map, with no query helpers.
 */
package com.dravitro.smartalarm.provider.query;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public final class SleepRecordSummaryDateTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_record_summary_date");
    public static final String[] PROJECTION = {
            BaseColumns._ID,
            "sleep_record_summary_date__id",
            "sleep_record_summary_date_date",
            "sleep_record_summary_date_date",
            "sleep_record_summary_date_date",
            "sleep_record_summary_date_date",
            "sleep_record_summary_date_start_hour",
            "sleep_record_summary_date_start_minute",
            "sleep_record_summary_date_end_hour",
            "sleep_record_summary_date_end_minute",
            "sleep_record_summary_date_duration",
            "sleep_record_summary_date_deep_phases_count",
            "sleep_record_summary_date_deep_phases_duration",
            "sleep_record_summary_date_light_phases_count",
            "sleep_record_summary_date_light_phases_duration",
            "sleep_record_summary_date_noise_count"
    };
    public static final Map<String, String> PROJECTION_MAP = new HashMap<>();


    static {
        // The id of an aggregated row is its latest end_date, giving each summary row a numeric
        // _id taken from the data rather than from a stored record id.
        PROJECTION_MAP.put(BaseColumns._ID, "MAX(end_date) AS " + BaseColumns._ID);
        PROJECTION_MAP.put("sleep_record_summary_date__id", "MAX(end_date) AS sleep_record_summary_date__id");
        // The date is the local calendar day of end_date as yyyyMMdd text, so a night that starts
        // before midnight is counted on the day it ends.
        PROJECTION_MAP.put("sleep_record_summary_date_date", "STRFTIME('%Y%m%d', end_date, 'unixepoch', 'localtime') AS sleep_record_summary_date_date");
        // Hour and minute are taken separately from MIN(start_date), and later from MAX(end_date),
        // as two-digit local-time strings; an earliest start at 23:05 gives "23" and "05".
        PROJECTION_MAP.put("sleep_record_summary_date_start_hour", "STRFTIME('%H', MIN(start_date), 'unixepoch', 'localtime') AS sleep_record_summary_date_start_hour");
        PROJECTION_MAP.put("sleep_record_summary_date_start_minute", "STRFTIME('%M', MIN(start_date), 'unixepoch', 'localtime') AS sleep_record_summary_date_start_minute");
        PROJECTION_MAP.put("sleep_record_summary_date_end_hour", "STRFTIME('%H', MAX(end_date), 'unixepoch', 'localtime') AS sleep_record_summary_date_end_hour");
        PROJECTION_MAP.put("sleep_record_summary_date_end_minute", "STRFTIME('%M', MAX(end_date), 'unixepoch', 'localtime') AS sleep_record_summary_date_end_minute");
        // Sums end_date - start_date across the rows, in the units of those columns, which the
        // 'unixepoch' formatting treats as seconds. For example, records of 25200 and 3600 give
        // 28800.
        PROJECTION_MAP.put("sleep_record_summary_date_duration", "SUM(end_date - start_date) AS sleep_record_summary_date_duration");
        PROJECTION_MAP.put("sleep_record_summary_date_deep_phases_count", "SUM(deep_phases_count) AS sleep_record_summary_date_deep_phases_count");
        PROJECTION_MAP.put("sleep_record_summary_date_deep_phases_duration", "SUM(deep_phases_duration) AS sleep_record_summary_date_deep_phases_duration");
        PROJECTION_MAP.put("sleep_record_summary_date_light_phases_count", "SUM(light_phases_count) AS sleep_record_summary_date_light_phases_count");
        PROJECTION_MAP.put("sleep_record_summary_date_light_phases_duration", "SUM(light_phases_duration) AS sleep_record_summary_date_light_phases_duration");
        PROJECTION_MAP.put("sleep_record_summary_date_noise_count", "SUM(noise_count) AS sleep_record_summary_date_noise_count");
    }
}
