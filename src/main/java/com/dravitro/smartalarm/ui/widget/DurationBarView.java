/*
 * Shrinks the width measured by LinearLayout to the fraction elapsed/total of it and keeps the
 * measured height.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DurationBarView extends LinearLayout {

    private long total;
    private long elapsed;

    public DurationBarView(Context context) {
        this(context, null);
    }

    public DurationBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DurationBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = getMeasuredWidth();
        int width;
        // A non-positive width or total, or elapsed beyond total, falls to the 2 px floor below.
        if (maxWidth <= 0 || total <= 0 || total < elapsed) {
            width = 0;
        } else {
            // Computed in long arithmetic before the cast: 300 px with 20 of 60 elapsed gives 100.
            width = (int) (maxWidth * elapsed / total);
        }
        width = Math.max(2, width);
        setMeasuredDimension(width, getMeasuredHeight());
    }

    /**
     * Only stores the values; the new width appears on the next measure pass.
     */
    public void setProgress(long elapsed, long total) {
        this.total = total;
        this.elapsed = elapsed;
    }
}
