/*
 * Image view that switches between an idle and a playing icon, both read from the PlayView
 * styleable attributes at construction. It starts on the idle icon, and setPlaying swaps the image
 * resource.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dravitro.smartalarm.ResourceIds;

public class PlayView extends ImageView {

	private int idleIconResId;
	private int playingIconResId;
	
	public PlayView(Context context) {
		this(context, null);
	}
	
	public PlayView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}
	
	public PlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.PlayView, defStyle, 0);
		
		// Index 0 of the styleable holds the idle icon and index 1 the playing icon; -1 is
		// returned when an attribute is absent.
		idleIconResId = a.getResourceId(0, -1);
		playingIconResId = a.getResourceId(1, -1);
		
		a.recycle();
		setImageResource(idleIconResId);
	}
	
	public void setPlaying(boolean playing) {
		setImageResource(playing ? playingIconResId : idleIconResId);
	}

}
