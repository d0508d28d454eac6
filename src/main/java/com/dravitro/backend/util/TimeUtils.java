/*
 * Static helpers that build android.text.format.Time values, each as a fresh object, so callers
 * can change a result without touching their input.
 */
package com.dravitro.backend.util;

import android.text.format.Time;
import android.util.TimeFormatException;

public final class TimeUtils {

    public static Time now() {
        Time time = new Time();
        time.setToNow();
        return time;
    }

    public static Time create(long millis) {
        Time time = new Time();
        time.set(millis);
        return time;
    }

    /**
     * A copy, so the caller's Time is not shared.
     */
    public static Time create(Time time) {
        Time copy = new Time();
        copy.set(time);
        return copy;
    }

    /**
     * Reads an RFC 3339 date such as 2015-06-30T12:00:00.000Z.
     */
    public static Time create(String time) throws TimeFormatException {
        Time parsed = new Time();
        parsed.parse3339(time);
        return parsed;
    }

    public static Time addDays(Time time, int days) {
        Time result = create(time);
        // Overflow is left to normalize: adding 3 days to 30 June gives monthDay 33, which
        // normalize turns into 3 July.
        result.monthDay += days;
        result.normalize(false);
        return result;
    }
}
