/*
 * Turns vertical flings anywhere over a linear layout into up/down slide callbacks and leaves
 * touch handling by its children unchanged. Every touch event is copied to a GestureDetector
 * before normal dispatch, and the detector's fling callback decides whether the motion counts as a
 * slide.
 */
package com.dravitro.widget.scrolltimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class VerticalSwitchLinearLayout extends LinearLayout {

	private final SwipeGestureListener gestureListener = new SwipeGestureListener();
	private final GestureDetector gestureDetector;
	private OnSlideListener slideListener;

	public VerticalSwitchLinearLayout(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	public VerticalSwitchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	public VerticalSwitchLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector's result is ignored, so it only observes the events, and children still
		// receive and consume them as usual.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	public void setOnSlideListener(OnSlideListener listener) {
		this.slideListener = listener;
	}

	private final class SwipeGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			boolean isFling = false;
			// Without a listener, no fling is ever reported as consumed.
			if (slideListener != null) {
				float deltaY = e2.getY() - e1.getY();
				float deltaX = e2.getX() - e1.getX();
				// A fling counts only if it moves more than 50 px vertically, more vertically than
				// horizontally, and faster than 100 px/s vertically: deltaY -80, deltaX 30 and
				// velocityY -400 give up = true, while deltaY 40 is ignored.
				if (Math.abs(deltaY) > 50 && Math.abs(deltaY) > Math.abs(deltaX)
						&& Math.abs(velocityY) > 100) {
					// Screen Y grows downward, so a negative delta means the finger moved up.
					boolean up = (deltaY < 0);
					slideListener.onSlide(up);
					Log.d(null, ".onSlide up=" + up);
					isFling = true;
				}
			}
			return isFling;
		}
	}

	public interface OnSlideListener {
		public void onSlide(boolean up);
	}
}
