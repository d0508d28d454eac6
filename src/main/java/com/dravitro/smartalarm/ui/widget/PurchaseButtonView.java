/*
 * Button offering to unlock music from the device, shown only while locked and labelled with the
 * price when one is known.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.dravitro.smartalarm.googleplay.free.R;

public class PurchaseButtonView extends Button {

	/**
	 * Public and also written by setLocked; visibility follows it only through setLocked or the
	 * constructors.
	 */
	public boolean locked;
	public String price;
	
	public PurchaseButtonView(Context context) {
		super(context);
		// This runs before any caller can set locked, so outside the layout editor the button
		// starts hidden.
		updateVisibility();
	}
	
	public PurchaseButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateVisibility();
	}
	
	public PurchaseButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateVisibility();
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
		setVisibility(locked ? View.VISIBLE : View.GONE);
	}

	public void setPrice(String price) {
		this.price = price;
		// A null or empty price falls back to the label without a price.
		if (!TextUtils.isEmpty(price)) 
				setText(getContext().getString(R.string.unlock_music_from_device_for, price));
		else
			setText(R.string.unlock_music_from_device);
	}
	
	private void updateVisibility() {
		if (!isInEditMode()) {
			setVisibility(locked ? View.VISIBLE : View.GONE);
		}
	}

}
