/*
 * Provides date and time helpers built on android.text.format.Time and Calendar. It formats clock
 * times and weekday-plus-time strings in the device's 12- or 24-hour style. Elapsed durations are
 * split into hours and minutes by ElapsedTime and rendered with one of three string resources,
 * either plain or wrapped in AppUi markup. The month and weekday arrays map Time indexes to string
 * resources.
 */
package com.dravitro.smartalarm.util;

import android.content.Context;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.dravitro.smartalarm.googleplay.free.R;

import java.util.Calendar;

public final class TimeFormatter {

    /**
     * Index 0 is January, matching the 0 to 11 range of Time.month.
     */
    public static final int[] monthNames = {
            R.string.month_medium_january, R.string.month_medium_february, R.string.month_medium_march, R
            .string.month_medium_april,
            R.string.month_medium_may, R.string.month_medium_june, R.string.month_medium_july, R.string
            .month_medium_august,
            R.string.month_medium_september, R.string.month_medium_october, R.string.month_medium_november, R
            .string.month_medium_december,
    };

    /**
     * Index 0 is Sunday, matching Time.weekDay.
     */
    public static final int[] weekdayNames = {
            R.string.weekday_big_sunday, R.string.weekday_big_monday, R.string.weekday_big_tuesday, R
            .string.weekday_big_wednesday,
            R.string.weekday_big_thursday, R.string.weekday_big_friday, R.string.weekday_big_saturday,
    };

    private static final int[] elapsedFormats = {
            R.string.elapsed_time_hours_minutes, R.string.elapsed_time_hours, R.string.elapsed_time_minutes,
    };

    private static final int[] coloredElapsedFormats = {
            R.string.elapsed_time_colored_hours_minutes,
            R.string.elapsed_time_colored_hours,
            R.string.elapsed_time_colored_minutes,
    };

    /**
     * Compares only year, month and day of month; if either argument is null the result is false.
     */
    public static boolean isSameDay(Time time1, Time time2) {
        return time1 != null && time2 != null
                && time1.year == time2.year
                && time1.month == time2.month
                && time1.monthDay == time2.monthDay;
    }

    public static Time now() {
        final Time time = new Time();
        time.setToNow();
        return time;
    }

    public static Time tomorrowMidnight() {
        Time tomorrowTime = new Time();
        tomorrowTime.setToNow();
        tomorrowTime.second = 0;
        tomorrowTime.minute = 0;
        tomorrowTime.hour = 0;
        // Normalizing here fixes the other fields at today's midnight before the day is bumped.
        tomorrowTime.normalize(false);
        // Advances the calendar day by one from today's 00:00:00, so 00:00 on the 5th becomes 00:00 on the 6th.
        tomorrowTime.monthDay += 1;
        // Passing true ignores the DST flag, so a day that crosses a DST change still lands on
        // midnight.
        tomorrowTime.normalize(true);
        return tomorrowTime;
    }

    public static String formatElapsed(final Context context, final long elapsedSeconds) {
        ElapsedTime elapsedTime = new ElapsedTime(elapsedSeconds);
        return elapsedTime.format(context, elapsedFormats);
    }

    public static Spannable formatColoredElapsed(final Context context, final long elapsedSeconds) {
        ElapsedTime elapsedTime = new ElapsedTime(elapsedSeconds);
        String str = elapsedTime.format(context, coloredElapsedFormats);
        return AppUi.boldMarkup(str);
    }

    public static Spannable formatColoredElapsedStyled(final Context context, final long elapsedSeconds) {
        ElapsedTime elapsedTime = new ElapsedTime(elapsedSeconds);
            String str = elapsedTime.format(context, coloredElapsedFormats);
        return AppUi.sizedFontMarkup(context, str);
    }

    public static CharSequence formatTime(final Context context, final long timeInMillis) {
        boolean is24 = is24HourFormat(context);
        // AM/PM is used only when the device is not set to 24-hour time.
        String pattern = is24 ? "kk:mm" : "h:mm aa";

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        return DateFormat.format(pattern, calendar);
    }

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static String formatDateTime(final Context context, final long timeInMillis) {
        boolean is24Hours = is24HourFormat(context);
        String pattern = is24Hours ? "E kk:mm" : "E h:mm aa";

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        return (String) DateFormat.format(pattern, calendar);
    }

    /**
     * Splits a count of seconds into whole hours and leftover minutes; seconds under a minute are
     * dropped. For example, 3725 s gives hours 1, and the remaining 125 s give minutes 2, with 5 s
     * lost.
     */
    public static final class ElapsedTime {

        public final int hours;
        public final int minutes;

        public ElapsedTime(long elapsedTotalSeconds) {
            if (elapsedTotalSeconds >= 3600) {
                hours = (int) (elapsedTotalSeconds / 3600);
                elapsedTotalSeconds -= hours * 3600;
            } else {
                hours = 0;
            }

            if (elapsedTotalSeconds >= 60) {
                minutes = (int) (elapsedTotalSeconds / 60);
                elapsedTotalSeconds -= minutes * 60;
            } else {
                minutes = 0;
            }
        }

        /**
         * res must hold, in order, the hours-and-minutes, hours-only and minutes-only formats.
         * Exactly 1 h uses res[1]. Anything under an hour, even 45 s (0 minutes), uses res[2].
         */
        public String format(final Context context, final int[] res) {
            String str;
            if (hours > 0 && minutes > 0) {
                str = context.getString(res[0], hours, minutes);
            } else if (hours > 0) {
                str = context.getString(res[1], hours);
            } else {
                str = context.getString(res[2], minutes);
            }
            return str;
        }
    }
}
