/*
 * Holds one weather report: date, place, pressure, wind, day and night temperatures, a condition
 * icon with main and descriptive text, and humidity. A report is built only from a cursor row or a
 * parcel. Every field is final, so the report cannot change after construction.
 */
package com.dravitro.smartalarm.provider.domain;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.dravitro.smartalarm.constants.WeatherIcon;
import com.dravitro.smartalarm.util.CursorHelper;
import com.dravitro.smartalarm.util.ParcelUtils2;

public class Weather implements Parcelable {

    public final long id;
    public final Time date;
    public final String city;
    public final String region;
    public final float pressure;
    public final float windSpeed;
    public final float windDirection;
    public final float dayTemperature;
    public final float nightTemperature;
    public final WeatherIcon condition;
    public final String conditionMain;
    public final String conditionDescription;
    public final int humidity;

    /**
     * Reads prefixed column names. getColumnIndexOrThrow throws IllegalArgumentException if a
     * numeric column is missing, while the strings, date and condition go through CursorHelper.
     */
    public Weather(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("weather__id"));
        date = CursorHelper.getTime(cursor, "weather_date");
        city = CursorHelper.getString(cursor, "weather_city");
        region = CursorHelper.getString(cursor, "weather_region");
        pressure = cursor.getFloat(cursor.getColumnIndexOrThrow("weather_pressure"));
        windSpeed = cursor.getFloat(cursor.getColumnIndexOrThrow("weather_wind_speed"));
        windDirection = cursor.getFloat(cursor.getColumnIndexOrThrow("weather_wind_direction"));
        dayTemperature = cursor.getFloat(cursor.getColumnIndexOrThrow("weather_day_temperature"));
        nightTemperature = cursor.getFloat(cursor.getColumnIndexOrThrow("weather_night_temperature"));
        condition = CursorHelper.getEnum(cursor, "weather_condition", WeatherIcon.values());
        conditionMain = CursorHelper.getString(cursor, "weather_condition_main");
        conditionDescription = CursorHelper.getString(cursor, "weather_condition_description");
        humidity = cursor.getInt(cursor.getColumnIndexOrThrow("weather_humidity"));
    }

    /**
     * Field order must match writeToParcel exactly: id, date, city, region, five floats,
     * condition, two condition strings, humidity. Both sides handle the four strings with the
     * nullable-string helpers, so reads and writes stay paired.
     */
    public Weather(Parcel source) {
        id = source.readLong();
        date = ParcelUtils2.readTime(source);
        city = ParcelUtils2.readNullableString(source);
        region = ParcelUtils2.readNullableString(source);
        pressure = source.readFloat();
        windSpeed = source.readFloat();
        windDirection = source.readFloat();
        dayTemperature = source.readFloat();
        nightTemperature = source.readFloat();
        condition = ParcelUtils2.readEnum(source, WeatherIcon.values());
        conditionMain = ParcelUtils2.readNullableString(source);
        conditionDescription = ParcelUtils2.readNullableString(source);
        humidity = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        ParcelUtils2.writeTime(dest, date);
        ParcelUtils2.writeNullableString(dest, city);
        ParcelUtils2.writeNullableString(dest, region);
        // The floats go out in the order pressure, wind speed, wind direction, day, night. The
        // reader assigns them by position, so swapping two writes would silently exchange those
        // values.
        dest.writeFloat(pressure);
        dest.writeFloat(windSpeed);
        dest.writeFloat(windDirection);
        dest.writeFloat(dayTemperature);
        dest.writeFloat(nightTemperature);
        ParcelUtils2.writeEnum(dest, condition);
        ParcelUtils2.writeNullableString(dest, conditionMain);
        ParcelUtils2.writeNullableString(dest, conditionDescription);
        dest.writeInt(humidity);
    }

    /**
     * Rebuilds a report through the Parcel constructor.
     */
    public static final Creator<Weather> CREATOR = new Creator<Weather>() {
        @Override
        public Weather createFromParcel(Parcel source) {
            return new Weather(source);
        }

        @Override
        public Weather[] newArray(int size) {
            return new Weather[size];
        }
    };
}
