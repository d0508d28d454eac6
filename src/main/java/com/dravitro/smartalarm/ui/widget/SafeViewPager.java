/*
 * ViewPager whose touch handling catches IllegalArgumentException thrown by the parent
 * implementation, logs it and reports the event as not handled instead of letting it propagate.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/*
This class handles IllegalArgumentException thrown while processing touch events
*/
public class SafeViewPager extends ViewPager {

	public SafeViewPager(Context context) {
		super(context);
	}
	
	public SafeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Stays false when the parent throws, so the event counts as not consumed.
		boolean result = false;
		try {
			result = super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.e(null, "Error processing touch event", e);
		}
		return result;
	}
	
}
