/*
 * Turns a trial end time into a localized remaining-time phrase, as plain text or as an
 * HTML-parsed subtitle, choosing between day and hour plurals. Both versions return null once the
 * end time has passed. Both share remainingUnits, which rounds the remaining milliseconds up to
 * whole units.
 */
package com.dravitro.smartalarm.util;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.dravitro.smartalarm.googleplay.free.R;

/**
 * Formats trial "time left" strings.
 */
public final class TimeLeftFormatter {

    public static String getTimeLeftText(Context context, Time endTime) {
        return getTimeLeftText(context, endTime.toMillis(false));
    }


    public static String getTimeLeftText(Context context, long endTimeMillis) {
        if (endTimeMillis < System.currentTimeMillis()) return null;


        int remainingDays = remainingUnits(endTimeMillis, DateUtils.DAY_IN_MILLIS);
        int remainingHours = remainingUnits(endTimeMillis, DateUtils.HOUR_IN_MILLIS);
        // Days are shown only when more than one day remains after rounding up. 30 hours left
        // gives ceil(1.25) = 2 days. 20 hours gives 1 day, which switches to hours and shows 20.
        // Exactly 24 hours also shows 24 hours.
        boolean showHours = (remainingDays <= 1);
        int duration = showHours ? remainingHours : remainingDays;
        int stringResId = showHours ?
                R.plurals.trial_duration_hours : R.plurals.trial_duration_days;

        return context.getResources().getQuantityString(stringResId, duration, duration);
    }



    public static CharSequence getTimeLeftSubtitle(Context context, Time endTime) {
        return getTimeLeftSubtitle(context, endTime.toMillis(false));
    }


    public static CharSequence getTimeLeftSubtitle(Context context, long endTimeMillis) {
        if (endTimeMillis < System.currentTimeMillis()) return null;

        int remainingDays = remainingUnits(endTimeMillis, DateUtils.DAY_IN_MILLIS);
        int remainingHours = remainingUnits(endTimeMillis, DateUtils.HOUR_IN_MILLIS);
        boolean showHours = (remainingDays <= 1);
        int duration = showHours ? remainingHours : remainingDays;
        int stringResId = showHours ?
                R.plurals.trial_subtitle_hours : R.plurals.trial_subtitle_days;
        // The subtitle plurals are parsed with Html.fromHtml, so the returned text may carry
        // styling spans.
        return Html.fromHtml(context.getResources().getQuantityString(stringResId,
                duration, duration));
    }



    /**
     * Gets the remaining units of time, using a unit of the specified quantity in milliseconds.
     */
    private static int remainingUnits(long endTimeMillis, long unitInMillis) {
        // Float division followed by Math.ceil rounds any partial unit up. max(0) turns a negative
        // remainder into 0 when the clock passes the end time between the earlier check and this
        // call.
        return Math.max(0, (int) Math.ceil((float) remainingMillis(endTimeMillis) / (float) unitInMillis));
    }


    private static long remainingMillis(long endTimeMillis) {
        return endTimeMillis - System.currentTimeMillis();
    }
}
