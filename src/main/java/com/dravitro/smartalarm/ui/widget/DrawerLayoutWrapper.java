/*
 * Lets separate listener lists follow the left and right drawers of a DrawerLayout. The layout
 * registers itself as its only DrawerListener and forwards each slide, open and close event to the
 * list whose side matches the drawer view's absolute gravity. That gravity is resolved against the
 * view's layout direction, so start and end drawers map to left or right. State changes carry no
 * view, so they go to both lists.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

public class DrawerLayoutWrapper extends DrawerLayout implements DrawerLayout.DrawerListener {

    /**
     * Notified in insertion order; each listener appears at most once per list.
     */
    private final ArrayList<DrawerLayout.DrawerListener> leftListeners  = new ArrayList<>();
    private final ArrayList<DrawerLayout.DrawerListener> rightListeners = new ArrayList<>();


    public DrawerLayoutWrapper(Context context) {
        super(context);
    }

    public DrawerLayoutWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        // Replacing the listener would cut off every listener added by gravity, so this setter
        // always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Only Gravity.LEFT and Gravity.RIGHT are accepted; START, END or any other value throws
     * IllegalArgumentException. The same listener may be added to both sides.
     */
    public void addListenerForGravity(DrawerLayout.DrawerListener listener, int gravity) {
        switch (gravity) {
            case Gravity.LEFT: {
                if (!leftListeners.contains(listener)) leftListeners.add(listener);
                break;
            }
            case Gravity.RIGHT: {
                if (!rightListeners.contains(listener)) rightListeners.add(listener);
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
        // Installs this layout as the listener through the superclass setter, which the override
        // above blocks for callers.
        super.setDrawerListener(this);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
        if (lp != null) {
            // Relative gravity such as START becomes LEFT or RIGHT for the drawer's layout
            // direction before matching; a view without layout params gets no callbacks.
            int gravity = getAbsoluteGravity(drawerView, lp.gravity);
            if (!leftListeners.isEmpty() && hasGravity(gravity, Gravity.LEFT)) {
                for (DrawerLayout.DrawerListener listener : leftListeners)
                    listener.onDrawerSlide(drawerView, slideOffset);
            }
            if (!rightListeners.isEmpty() && hasGravity(gravity, Gravity.RIGHT)) {
                for (DrawerLayout.DrawerListener listener : rightListeners)
                    listener.onDrawerSlide(drawerView, slideOffset);
            }
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
        if (lp != null) {
            int gravity = getAbsoluteGravity(drawerView, lp.gravity);
            if (!leftListeners.isEmpty() && hasGravity(gravity, Gravity.LEFT)) {
                for (DrawerLayout.DrawerListener listener : leftListeners)
                    listener.onDrawerOpened(drawerView);
            }
            if (!rightListeners.isEmpty() && hasGravity(gravity, Gravity.RIGHT)) {
                for (DrawerLayout.DrawerListener listener : rightListeners)
                    listener.onDrawerOpened(drawerView);
            }
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
        if (lp != null) {
            int gravity = getAbsoluteGravity(drawerView, lp.gravity);
            if (!leftListeners.isEmpty() && hasGravity(gravity, Gravity.LEFT)) {
                for (DrawerLayout.DrawerListener listener : leftListeners)
                    listener.onDrawerClosed(drawerView);
            }
            if (!rightListeners.isEmpty() && hasGravity(gravity, Gravity.RIGHT)) {
                for (DrawerLayout.DrawerListener listener : rightListeners)
                    listener.onDrawerClosed(drawerView);
            }
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (!leftListeners.isEmpty()) {
            for (DrawerLayout.DrawerListener listener : leftListeners)
                listener.onDrawerStateChanged(newState);
        }
        if (!rightListeners.isEmpty()) {
            for (DrawerLayout.DrawerListener listener : rightListeners)
                listener.onDrawerStateChanged(newState);
        }
    }

    /**
     * True only when every bit of flag is set: Gravity.LEFT is 0x03 and RIGHT is 0x05, so a left
     * drawer matches LEFT but not RIGHT, since 0x03 & 0x05 is 0x01.
     */
    boolean hasGravity(int gravity, int flag) {
        return (gravity & flag) == flag;
    }

    private int getAbsoluteGravity(View child, int gravity) {
        return GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(child));
    }
}
