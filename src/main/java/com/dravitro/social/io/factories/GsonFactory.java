/*
 * Builds the Gson used by the REST layer. Java field names become lower_case_with_underscores in
 * JSON, so registrationId becomes registration_id. android.text.format.Time values are written and
 * read as epoch milliseconds through the nested adapter.
 */
package com.dravitro.social.io.factories;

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
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Time.class, new TimeTypeAdapter())
                .create();
    }

    private static final class TimeTypeAdapter implements JsonDeserializer<Time>, JsonSerializer<Time> {

        @Override
        public JsonElement serialize(Time src, Type typeOfSrc, JsonSerializationContext context) {
            // toMillis(false) uses the Time's own isDst field rather than recomputing daylight
            // saving.
            return new JsonPrimitive(src.toMillis(false));
        }

        @Override
        public Time deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Reads the element as a long millisecond count. set(long) fills the fields in the new
            // Time's default timezone, so 0 becomes the start of 1970 UTC expressed in local time.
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
