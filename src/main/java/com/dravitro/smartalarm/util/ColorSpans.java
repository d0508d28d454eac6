/*
 * Wraps a string in a SpannableString carrying one foreground color span, over either an index
 * range or the first occurrence of a substring. The color is read from a resource id, and the span
 * is set with flags 0.
 */
package com.dravitro.smartalarm.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class ColorSpans {

    public static CharSequence colorRange(Context context, int rgbColorId, String fullString, int start, int end) {
        int rgbColor = context.getResources().getColor(rgbColorId);
        Object span = new ForegroundColorSpan(rgbColor);
        return applySpan(fullString, span, start, end);
    }

    public static CharSequence colorSubstring(Context context, int rgbColorId, String fullString, String substring) {
        // Only the first occurrence is colored. The substring must occur in fullString, since a
        // start of -1 is passed on as it is.
        int start = fullString.indexOf(substring);
        return colorRange(context, rgbColorId, fullString, start, start + substring.length());
    }


    private static CharSequence applySpan(String text, Object span, int start,
                                          int end) {
        SpannableString result = new SpannableString(text);
        result.setSpan(span, start, end, 0);
        return result;
    }
}
