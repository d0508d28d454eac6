/*
 * A Button that drops clicks arriving within 500 ms of the last accepted click or of being
 * attached to a window; dropped clicks still report as handled.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DelayClickButton extends Button {

    private long lastClickTime = 0;

    public DelayClickButton(Context context) {
        this(context, null);
    }

    public DelayClickButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public DelayClickButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lastClickTime = System.currentTimeMillis();
    }

    @Override
    public boolean performClick() {
        long now = System.currentTimeMillis();
        // For example, if the button is attached at t, a click at t+300 is ignored, while one at
        // t+600 runs and restarts the window.
        if (now - lastClickTime > 500) {
            lastClickTime = System.currentTimeMillis();
            return super.performClick();
        }
        return true;
    }
}
