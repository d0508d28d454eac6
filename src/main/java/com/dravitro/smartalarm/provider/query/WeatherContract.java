/*
 * Describes the weather table behind a content provider: its content URI, the column names callers
 * may request, the mapping from those names to qualified SQL with aliases, and the SQL that
 * creates the table. PROJECTION_MAP translates a requested name such as weather_city into
 * weather.city AS weather_city, so cursor columns carry the weather_ prefix. buildTypeDateUri
 * encodes a forecast mode and a time into the URI path. getSchemaForVersion supplies the creation
 * script only when there was no earlier database.
 */
package com.dravitro.smartalarm.provider.query;

import android.net.Uri;

import com.dravitro.smartalarm.constants.ForecastMode;

import java.util.HashMap;
import java.util.Map;

public final class WeatherContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/weather");
    
    /**
     * The column names callers may request; each one has an entry in PROJECTION_MAP.
     */
    public static final String[] PROJECTION;

    public static final Map<String, String> PROJECTION_MAP;

    static {
        PROJECTION = new String[]{"_id", "weather__id", "weather_type", "weather_date",
                                  "weather_city", "weather_region", "weather_pressure",
                                  "weather_wind_speed", "weather_wind_direction", "weather_day_temperature", "weather_night_temperature",
                                  "weather_condition", "weather_condition_main", "weather_condition_description", "weather_humidity"};

        PROJECTION_MAP = new HashMap<>();
        // _id keeps its own name without an alias. weather__id carries the same value under the
        // prefixed name.
        PROJECTION_MAP.put("_id", "weather._id");
        PROJECTION_MAP.put("weather__id", "weather._id AS weather__id");
        PROJECTION_MAP.put("weather_type", "weather.type AS weather_type");
        PROJECTION_MAP.put("weather_date", "weather.date AS weather_date");
        PROJECTION_MAP.put("weather_city", "weather.city AS weather_city");
        PROJECTION_MAP.put("weather_region", "weather.region AS weather_region");
        PROJECTION_MAP.put("weather_pressure", "weather.pressure AS weather_pressure");
        PROJECTION_MAP.put("weather_wind_speed", "weather.wind_speed AS weather_wind_speed");
        PROJECTION_MAP.put("weather_wind_direction", "weather.wind_direction AS weather_wind_direction");
        PROJECTION_MAP.put("weather_day_temperature", "weather.day_temperature AS weather_day_temperature");
        PROJECTION_MAP.put("weather_night_temperature", "weather.night_temperature AS weather_night_temperature");
        PROJECTION_MAP.put("weather_condition", "weather.condition AS weather_condition");
        PROJECTION_MAP.put("weather_condition_main", "weather.condition_main AS weather_condition_main");
        PROJECTION_MAP.put("weather_condition_description", "weather.condition_description AS weather_condition_description");
        PROJECTION_MAP.put("weather_humidity", "weather.humidity AS weather_humidity");
    }

    /**
     * Builds CONTENT_URI/type/<mode ordinal>/date/<seconds>. Integer division truncates millis to
     * whole seconds, so 90500 becomes 90. The mode number depends on the declaration order of
     * ForecastMode.
     */
    public static Uri buildTypeDateUri(ForecastMode mode, long millis) {
        return CONTENT_URI.buildUpon()
                .appendEncodedPath("type").appendPath(String.valueOf(mode.ordinal()))
                .appendEncodedPath("date").appendPath(String.valueOf(millis / 1000))
                .build();
    }

    /**
     * Returns the full creation script when oldVersion is 0, and null for any other oldVersion
     * whatever newVersion is.
     */
    public static String getSchemaForVersion(int oldVersion, int newVersion) {
        String result = null;
        if (oldVersion == 0) {
            result = buildSchemaSql();
        }
        return result;
    }

    // Statements are separated by "//"
    private static String buildSchemaSql() {
        StringBuilder builder = new StringBuilder();
        // Dropping the table first lets the script run again without CREATE TABLE failing on an
        // existing weather table.
        builder.append("DROP TABLE IF EXISTS ").append("weather");
        builder.append("//");
        builder.append("CREATE TABLE ").append("weather").append("(");
        // ON CONFLICT IGNORE makes SQLite skip an insert whose _id already exists and keep the
        // existing row, instead of failing.
        builder.append("_id").append(" INTEGER PRIMARY KEY ON CONFLICT IGNORE,");
        builder.append("type").append(" INTEGER,");
        builder.append("date").append(" INTEGER,");
        builder.append("city").append(" TEXT,");
        builder.append("region").append(" TEXT,");
        builder.append("pressure").append(" REAL,");
        builder.append("wind_speed").append(" REAL,");
        builder.append("wind_direction").append(" REAL,");
        builder.append("day_temperature").append(" REAL,");
        builder.append("night_temperature").append(" REAL,");
        builder.append("condition").append(" INTEGER,");
        builder.append("condition_main").append(" TEXT,");
        builder.append("condition_description").append(" TEXT,");
        builder.append("humidity").append(" INTEGER");
        builder.append(")");
        builder.append("//");
        // Builds weather_type_index and weather_date_index, covering the two columns that
        // buildTypeDateUri places in the URI path.
        builder.append("CREATE INDEX ").append("weather").append("_").append("type").append("_index").append(" ON ");
        builder.append("weather").append("(").append("type").append(")");
        builder.append("//");
        builder.append("CREATE INDEX ").append("weather").append("_").append("date").append("_index").append(" ON ");
        builder.append("weather").append("(").append("date").append(")");
        return builder.toString();
    }
}
