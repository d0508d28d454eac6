/*
 * Fetches current conditions for one location and turns the JSON response into a batch held in the
 * public operations list. The batch is a delete of every weather row tagged with the CURRENT type,
 * then a single insert built from fields gathered across the response's sections. The caller runs
 * execute() and then applies the list in order, so the old row is gone before the new one arrives.
 * Each parse() clears the list first, so reusing the task replaces the batch rather than appending
 * to it.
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

public class CurrentWeatherTask extends JsonFetchTask {

    /**
     * Ordinal of ForecastMode.CURRENT, written to the type column and used to select the rows to
     * delete; it follows enum declaration order, so reordering ForecastMode changes which stored
     * rows match.
     */
    private static final int currentType = ForecastMode.CURRENT.ordinal();

    private final SimpleLocation location;
    private final String language;
    /**
     * Filled only by parse(); apply it only after execute() returns normally, since a parse that
     * throws leaves the delete added without its insert.
     */
    public final ArrayList<ContentProviderOperation> operations = ListFactory.newArrayList();

    public CurrentWeatherTask(Context context, SimpleLocation location) {
        super(context);

        this.location = location;

        Configuration config = context.getResources().getConfiguration();
        // Language code of the device locale, for example "en", sent as the lang query parameter.
        this.language = (config.locale == null) ? "" : config.locale.getLanguage();
    }

    @Override
    protected Uri buildUrl() {
        // The service address is a setting that carries a path. Uri.parse keeps it, so "weather"
        // ends up after /data/2.5.
        Uri.Builder uriBuilder = Uri.parse(context.getString(R.string.weather_service_url)).buildUpon();

        uriBuilder.appendEncodedPath("weather");
        // appendQueryParameter encodes each value; coordinates become text through String.valueOf,
        // so latitude 40.5 gives lat=40.5.
        uriBuilder.appendQueryParameter("mode", "json");
        uriBuilder.appendQueryParameter("lat", String.valueOf(location.latitude));
        uriBuilder.appendQueryParameter("lon", String.valueOf(location.longitude));
        uriBuilder.appendQueryParameter("units", "imperial");
        uriBuilder.appendQueryParameter("lang", this.language);

        return uriBuilder.build();
    }

    @Override
    protected void parse(final JsonReader reader) throws IOException {
        operations.clear();

        operations.add(ContentProviderOperation
                .newDelete(SqlArguments.withSyncAdapter(WeatherContract.CONTENT_URI))
                .withSelection("type=?", new String[]{String.valueOf(currentType)})
                .build());

        // One map collects fields from every section, so any key the response lacks is simply
        // absent from the inserted row.
        ContentValues locationValues = new ContentValues();

        // Parse the root JSON object.
        reader.beginObject();
        while (reader.hasNext()) {

            // Root keys may come in any order; unknown ones are skipped with skipValue(), which
            // also consumes nested objects and arrays.
            String name = reader.nextName();
            if (name.equals("sys")) {
                parseSys(reader, locationValues);

            } else if (name.equals("weather")) {
                // Every element of the weather array writes into the same map, so with several
                // entries the last one's condition keys win.
                reader.beginArray();
                while (reader.hasNext()) {
                    parseWeather(reader, locationValues);
                }
                reader.endArray();

            } else if (name.equals("main")) {
                // This "main" is the root-level object with the readings; the "main" inside a
                // weather element is read separately by parseWeather as condition_main.
                parseMain(reader, locationValues);

            } else if (name.equals("wind")) {
                parseWind(reader, locationValues);

            } else if (name.equals("dt")) {
                locationValues.put("date", reader.nextLong());

            } else if (name.equals("name")) {
                locationValues.put("city", reader.nextString());

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(SqlArguments.withSyncAdapter(WeatherContract.CONTENT_URI));
        builder.withValues(locationValues);
        // type is added to the insert so the next sync's delete finds this row.
        builder.withValue("type", currentType);

        operations.add(builder.build());
    }

    /**
     * Keeps only country, stored as region.
     */
    private void parseSys(JsonReader reader, ContentValues locationValues) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("country")) {
                locationValues.put("region", reader.nextString());

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private void parseWeather(JsonReader reader, ContentValues values) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("id")) {
                // The numeric condition id is mapped to a WeatherIcon before it is stored.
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

    private void parseMain(JsonReader reader, ContentValues values) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("temp")) {
                // temp fills day_temperature; parseMain never sets night_temperature, so that
                // column is left out of the insert.
                values.put("day_temperature", reader.nextDouble());

            } else if (name.equals("pressure")) {
                values.put("pressure", reader.nextDouble());

            } else if (name.equals("humidity")) {
                values.put("humidity", reader.nextDouble());

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads the nested wind object; the forecast response carries the same two fields flat in each
     * entry instead.
     */
    private void parseWind(JsonReader reader, ContentValues values) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("speed")) {
                values.put("wind_speed", reader.nextDouble());

            } else if (name.equals("deg")) {
                values.put("wind_direction", reader.nextDouble());

            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

}
