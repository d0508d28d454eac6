/*
 * Builds the Gson that RestAdapterFactory hands to the Retrofit converter. Java field names map to
 * lower-case underscore JSON names, so deviceBrand becomes device_brand. Android Time values are
 * written and read as epoch millisecond numbers through TimeTypeAdapter instead of as objects.
 */
package com.dravitro.crm.io.factories;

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

    /**
     * Registered for Time only, so it handles fields such as CrmUserInfo.birthday.
     */
    private static final class TimeTypeAdapter implements JsonDeserializer<Time>, JsonSerializer<Time> {

        @Override
        public JsonElement serialize(Time src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the Time as a single number of milliseconds since the epoch.
            return new JsonPrimitive(src.toMillis(false));
        }

        @Override
        public Time deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Time time = new Time();
            // Expects a numeric JSON value and sets the new Time from those milliseconds, in the
            // default time zone the no-arg Time constructor uses.
            time.set(json.getAsLong());
            return time;
        }

        @Override
        public String toString() {
            return TimeTypeAdapter.class.getSimpleName();
        }
    }
}
