/*
 * Formats the offset of the device's default time zone as it applies right now as a signed
 * hours-and-minutes string such as +0530, using the given locale.
 */
package com.dravitro.crm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class CalendarUtils {

    private CalendarUtils() {
    }

    public static String getTimeZoneOffset(Locale locale) {
        final SimpleDateFormat simpeDateFormat = new SimpleDateFormat("Z", locale);
        simpeDateFormat.setTimeZone(TimeZone.getDefault());
        return simpeDateFormat.format(new Date());
    }

}
