/*
 * Builds the Gson instance used by the sync request. It maps Java field names to lower case with
 * underscores and converts android Time values to and from epoch milliseconds through a private
 * adapter.
 */
package com.dravitro.cloud.io.factories;

import android.text.format.Time;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonFactory {

    public static Gson create() {
        Gson gson;
        GsonBuilder builder = new GsonBuilder();
        // This naming policy applies only to fields without @SerializedName, and every field in
        // the sync model classes is named explicitly.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        builder.registerTypeAdapter(Time.class, new TimeTypeAdapter());
        gson = builder.create();
        return gson;
    }

    private static final class TimeTypeAdapter implements JsonDeserializer<Time>, JsonSerializer<Time> {

        @Override
        public JsonElement serialize(Time src, Type typeOfSrc, JsonSerializationContext context) {
            // toMillis(false) honours the Time's own daylight-saving flag. deserialize sets the
            // same millisecond count back, so the two methods round-trip.
            return new JsonPrimitive(src.toMillis(false));
        }

        @Override
        public Time deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Time time = new Time();
            time.set(json.getAsLong());
            return time;
        }

        @Override
        public String toString() {
            return TimeTypeAdapter.class.getSimpleName();
        }
    }

}
