/*
 * Applies a typeface loaded from the app's fonts/ assets to spanned text. Up to 12 loaded
 * typefaces are kept in a static LruCache keyed by font name, so spans for the same file share one
 * Typeface. Measuring and drawing set the same typeface and the subpixel flag, so measured widths
 * match the drawn text.
 */
package com.dravitro.smartalarm.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * Metric-affecting span that applies a typeface loaded from the
 * fonts/ assets folder; loaded typefaces are cached.
 */
public class FontSpan extends MetricAffectingSpan {

	private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);
	private Typeface typeface;

	public FontSpan(Context context, String fontName) {
		typeface = typefaceCache.get(fontName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
					String.format("fonts/%s", fontName));
			typefaceCache.put(fontName, typeface);
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(typeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(typeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
