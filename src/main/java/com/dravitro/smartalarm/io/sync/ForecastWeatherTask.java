/*
 * Fetches a daily forecast for one location and turns it into a batch in the public operations
 * list. The batch is a delete of every row tagged with the FORECAST type, then one insert per
 * element of the response's list array. City and region read from the city object are copied into
 * each day's values, and each day adds its own date, temperatures, condition and wind. The inserts
 * are built only after the whole root object is read, so they all follow the delete in order.
 */
package com.dravitro.smartalarm.io.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.constants.ForecastMode;
import com.dravitro.smartalarm.constants.SimpleLocation;
import com.dravitro.smartalarm.constants.WeatherIcon;
import com.dravitro.smartalarm.io.JsonFetchTask;
import com.dravitro.smartalarm.provider.SqlArguments;
import com.dravitro.smartalarm.provider.query.WeatherContract;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.ListFactory;

import java.io.IOException;
import java.util.ArrayList;

public class ForecastWeatherTask extends JsonFetchTask {

    /**
     * Ordinal of ForecastMode.FORECAST, tagging every inserted row; it depends on enum declaration
     * order.
     */
    private static final int forecastType = ForecastMode.FORECAST.ordinal();

    private final SimpleLocation location;
    private final String language;
    /**
     * Rebuilt on each parse(); if parsing throws, only the delete has been added, so apply it only
     * after execute() succeeds.
     */
    public final ArrayList<ContentProviderOperation> operations = ListFactory.newArrayList();

    public ForecastWeatherTask(Context context, SimpleLocation location) {
        super(context);

        this.location = location;

        Configuration config = context.getResources().getConfiguration();
        // Locale language code, for example "fr", passed as the lang parameter.
        this.language = (config.locale == null) ? "" : config.locale.getLanguage();
    }

    @Override
    protected Uri buildUrl() {
        Uri.Builder uriBuilder = Uri.parse(context.getString(R.string.weather_service_url)).buildUpon();

        // The two segments are appended unencoded; the fixed parameters below, including cnt=7, go
        // on every request.
        uriBuilder.appendEncodedPath("forecast/daily");
        uriBuilder.appendQueryParameter("mode", "json");
        uriBuilder.appendQueryParameter("lat", String.valueOf(location.latitude));
        uriBuilder.appendQueryParameter("lon", String.valueOf(location.longitude));
        uriBuilder.appendQueryParameter("cnt", "7");
        uriBuilder.appendQueryParameter("units", "imperial");
        uriBuilder.appendQueryParameter("lang", this.language);

        return uriBuilder.build();
    }

    @Override
    protected void parse(final JsonReader reader) throws IOException {
        operations.clear();

        operations.add(ContentProviderOperation
                .newDelete(SqlArguments.withSyncAdapter(WeatherContract.CONTENT_URI))
                .withSelection("type=?", new String[]{String.valueOf(forecastType)})
                .build());

        // Day values are collected first and turned into insert operations only after the root
        // object ends.
        ArrayList<ContentValues> operationList = new ArrayList<ContentValues>();

        // Default values for the location.
        ContentValues locationValues = new ContentValues();

        // Parse the root JSON object.
        reader.beginObject();
        while (reader.hasNext()) {

            String name = reader.nextName();
            if (name.equals("city")) {
                // City and region land in locationValues, which each later day entry copies.
                parseCity(reader, locationValues);

            } else if (name.equals("list")) {
                // Array with forecast entries for each day.
                reader.beginArray();

                while (reader.hasNext()) {
                    // The copy constructor takes locationValues as it is at this moment, so city
                    // and region reach a day only if the city object came before list in the JSON;
                    // with list first, every row lacks them.
                    ContentValues forecastValues = new ContentValues(locationValues);

                    // Each entry fills its own copy, so one day's fields never leak into the next.
                    parseForecastEntry(reader, forecastValues);

                    operationList.add(forecastValues);
                }
                reader.endArray();

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        Uri contentUri = SqlArguments.withSyncAdapter(WeatherContract.CONTENT_URI);
        for (ContentValues values : operationList) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(contentUri);
            builder.withValues(values);
            // type is set on each insert so the next sync's delete removes these rows.
            builder.withValue("type", forecastType);

            operations.add(builder.build());
        }
    }

    /**
     * Only name and country are kept, stored as city and region.
     */
    private void parseCity(JsonReader reader, ContentValues values) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("name")) {
                values.put("city", reader.nextString());

            } else if (name.equals("country")) {
                values.put("region", reader.nextString());

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private void parseForecastEntry(JsonReader reader, ContentValues values) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("dt")) {
                values.put("date", reader.nextLong());

            } else if (name.equals("temp")) {
                // temp is an object here rather than a number, and parseTemperature splits it into
                // day and night columns.
                parseTemperature(reader, values);

            } else if (name.equals("pressure")) {
                values.put("pressure", reader.nextDouble());

            } else if (name.equals("humidity")) {
                // Read as an int here, while pressure and wind use doubles; a fractional humidity
                // would make nextInt throw NumberFormatException.
                values.put("humidity", reader.nextInt());

            } else if (name.equals("weather")) {
                // Several condition objects overwrite one another in the same values, leaving the
                // last one's.
                reader.beginArray();
                while (reader.hasNext()) {
                    parseCondition(reader, values);
                }
                reader.endArray();

            } else if (name.equals("speed")) {
                // Wind speed and direction sit directly on each entry rather than in a nested wind
                // object.
                values.put("wind_speed", reader.nextDouble());

            } else if (name.equals("deg")) {
                values.put("wind_direction", reader.nextDouble());

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Any other keys in the temperature object are skipped.
     */
    private void parseTemperature(JsonReader reader, ContentValues values) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("day")) {
                values.put("day_temperature", reader.nextDouble());

            } else if (name.equals("night")) {
                values.put("night_temperature", reader.nextDouble());

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private void parseCondition(JsonReader reader, ContentValues values) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("id")) {
                // The condition id is mapped to a WeatherIcon before it is stored.
                ContentValuesHelper.putEnum(values, "condition", WeatherIcon.fromWeatherCode(reader.nextInt()));

            } else if (name.equals("main")) {
                values.put("condition_main", reader.nextString());

            } else if (name.equals("description")) {
                values.put("condition_description", reader.nextString());

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

}
