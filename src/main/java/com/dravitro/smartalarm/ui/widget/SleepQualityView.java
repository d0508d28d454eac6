/*
 * Shows a sleep quality percentage in a child text view whose id comes from the SleepQualityView
 * styleable attribute, and hides itself when the quality is not positive.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitro.smartalarm.ResourceIds;

public class SleepQualityView extends LinearLayout {

	private int qualityViewId;
	private TextView qualityView;
	
	public SleepQualityView(Context context) {
		this(context, null);
	}
	
	public SleepQualityView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SleepQualityView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, 
					ResourceIds.Styleables.SleepQualityView, defStyle, 0);
			if (a != null) {
				try {
					qualityViewId = a.getResourceId(0, 0);
				} finally {
					a.recycle();
				}
			}
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		qualityView = (TextView) findViewById(qualityViewId);
	}
	
	public void setQuality(float quality) {
		// Quality is a fraction that is truncated, not rounded: 0.856 becomes 85 and shows as
		// "85%".
		qualityView.setText(String.format("%s%%", (int)(quality * 100)));
		// Zero or negative quality hides the whole view, after the text has already been set.
		setVisibility(quality > 0 ? View.VISIBLE : View.GONE);
	}

}
