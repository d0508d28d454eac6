/*
 * Shows or hides this text view from an enabled flag set through setEnable, applying it when the
 * view attaches and each time a drawer opens; the other drawer callbacks do nothing.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView that works with a DrawerLayout to auto-hide/show
 */
public class UpgradeMenuView extends TextView implements DrawerLayout.DrawerListener {
    /**
     * Visibility is changed only while this is true, so a setEnable call made before attach takes
     * effect in onAttachedToWindow.
     */
    private boolean attached;
    private boolean enabled;

    public UpgradeMenuView(Context context) {
        super(context);
    }

    public UpgradeMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpgradeMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        refreshVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // ignore
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        refreshVisibility();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // ignore
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // ignore
    }

    public void setEnable(boolean enabled) {
        this.enabled = enabled;
        refreshVisibility();
    }

    private void refreshVisibility() {
        if (attached) {
            // Only switches between VISIBLE and GONE: a disabled view that is INVISIBLE stays
            // INVISIBLE, while an enabled one that is INVISIBLE or GONE becomes VISIBLE.
            if (getVisibility() == VISIBLE) {
                if (!enabled) {
                    setVisibility(GONE);
                }
            } else {
                if (enabled) {
                    setVisibility(VISIBLE);
                }
            }
        }
    }

}
