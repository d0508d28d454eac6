/*
 * Holds static date helpers; the private constructor stops anyone from creating an instance.
 */
package com.dravitro.social.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * Pattern "Z" gives the sign, hours and minutes of the current offset, with the locale setting
     * how it is printed. For example, a zone five and a half hours ahead of UTC yields "+0530",
     * and the value is taken at the current instant, so daylight saving is included.
     */
    public static String getTimeZoneOffset(Locale locale) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z", locale);

        simpleDateFormat.setTimeZone(TimeZone.getDefault());

        return simpleDateFormat.format(new Date());
    }
}
