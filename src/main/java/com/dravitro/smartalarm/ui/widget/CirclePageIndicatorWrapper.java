/*
 * A CirclePageIndicator that reports every touch event as handled and never passes it to the
 * superclass, so touching the indicator has no effect on it.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.CirclePageIndicator;

public class CirclePageIndicatorWrapper extends CirclePageIndicator {

    public CirclePageIndicatorWrapper(Context context) {
        super(context);
    }

    public CirclePageIndicatorWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePageIndicatorWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

}
