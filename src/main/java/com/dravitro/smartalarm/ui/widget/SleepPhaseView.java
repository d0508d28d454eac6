/*
 * Shows a count and a formatted duration for one sleep phase. It writes them into child text views
 * whose ids come from the SleepPhaseView styleable attributes rather than fixed ids. The ids are
 * read in the constructor and resolved in onFinishInflate, so setCount and setDurationSeconds work
 * only after inflation.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitro.smartalarm.ResourceIds;
import com.dravitro.smartalarm.util.TimeFormatter;

public class SleepPhaseView extends LinearLayout {

	private int labelViewId;
	private int countViewId;
	private int durationViewId;
	
	private TextView countView;
	
	private TextView durationView;
	
	public SleepPhaseView(Context context) {
		this(context, null);
	}
	
	public SleepPhaseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SleepPhaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Without attributes all three ids stay 0.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, 
					ResourceIds.Styleables.SleepPhaseView, defStyle, 0);
			if (a != null) {
				try {
					labelViewId = a.getResourceId(0, 0);
					countViewId = a.getResourceId(1, 0);
					durationViewId = a.getResourceId(2, 0);
				} finally {
					// Recycling in finally returns the TypedArray even if reading an attribute
					// throws.
					a.recycle();
				}
			}
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		TextView labelView = (TextView) findViewById(labelViewId);
		countView = (TextView) findViewById(countViewId);
		durationView = (TextView) findViewById(durationViewId);
	}
	
	public void setCount(int value) {
		countView.setText(String.valueOf(value));
		invalidate();
	}
	
	public void setDurationSeconds(int durationSeconds) {
		// TimeFormatter turns the raw seconds into display text using the view's context.
		String elapsed = TimeFormatter.formatElapsed(getContext(), durationSeconds); 
		durationView.setText(elapsed);
		invalidate();
	}

}
