/*
 * Builds a horizontally scrolling row of tab views from an android.widget.Adapter and scrolls the
 * selected tab toward the left edge. setAdapter registers a DataSetChangeObserver and calls
 * populateTabs, which clears the inner LinearLayout, asks the adapter for one view per position
 * and wires each click to set currentPosition, scroll and notify the OnTabSelectedListener. Child
 * positions are known only after layout, so each rebuild also queues a one-shot global layout
 * listener that scrolls to currentPosition. The observer is unregistered on detach and registered
 * again on the next attach while an adapter is set.
 */
package com.dravitro.smartalarm.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal ScrollView implementation that backs an interactive tab banner.
 */
public class SlidingTabView extends HorizontalScrollView {
    //================================================================================
    // Listeners
    //================================================================================

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    /**
     * Rebuilds every tab view on each adapter change; it is only registered on a non-null adapter,
     * so populateTabs always has one to read.
     */
    private class DataSetChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            populateTabs();
        }
    }

    //================================================================================
    // Class properties
    //================================================================================

    private Adapter adapter;
    private OnTabSelectedListener tabListener;
    private DataSetChangeObserver observer;

    /**
     * Pixels kept between the left edge and a scrolled-to tab other than the first.
     */
    private int tabOffset = 52;
    /**
     * Adapter index of the selected tab; it is not checked against count, and an index with no
     * matching child makes scrollToPosition do nothing.
     */
    private int currentPosition = 0;
    private int count;

    private LinearLayout container;

    //================================================================================
    // Constructors
    //================================================================================

    public SlidingTabView(final Context context) {
        super(context);
        initView();
    }

    public SlidingTabView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SlidingTabView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    //================================================================================
    // Overrides
    //================================================================================

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check on observer prevents a second registration when setAdapter already
        // registered one before attach; only the count is refreshed here, and the tabs are not
        // rebuilt.
        if (adapter != null && observer == null) {
            observer = new DataSetChangeObserver();
            adapter.registerDataSetObserver(observer);
            count = adapter.getCount();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            observer = null;
        }
    }

    //================================================================================
    // Public methods
    //================================================================================

    public void setAdapter(final Adapter adapter) {
        // Only the previous adapter loses the observer; with a null argument no rebuild happens
        // and the existing tab views stay in place.
        if (this.adapter != null && observer != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            // Tabs are built here from the current data and rebuilt whenever the adapter reports a
            // data change.
            count = this.adapter.getCount();
            observer = new DataSetChangeObserver();
            this.adapter.registerDataSetObserver(observer);
            populateTabs();
        }
    }

    public void setTabListener(final OnTabSelectedListener tabListener) {
        this.tabListener = tabListener;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Only stores the index; the scroll follows on the next rebuild's layout pass or on a tab
     * click.
     */
    public void setCurrentPosition(final int currentPosition) {
        this.currentPosition = currentPosition;
    }

    //================================================================================
    // Internal methods
    //================================================================================

    private void initView() {
        // HorizontalScrollView hosts a single child, so every tab view goes into this horizontal
        // row.
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        addView(container);
    }

    /**
     * The annotation covers removeOnGlobalLayoutListener, which the version check below reaches
     * only on API 16 and later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void populateTabs() {
        container.removeAllViews();
        count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            // A null convertView asks the adapter for a fresh view on every rebuild; positions
            // returning null are skipped, and after such a skip a child index no longer equals its
            // adapter position.
            final View view = adapter.getView(i, null, container);
            if (view != null) {
                final int position = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        currentPosition = position;
                        scrollToPosition(currentPosition, 0);
                        if (tabListener != null) {
                            tabListener.onTabSelected(position);
                        }
                    }
                });

                container.addView(view);
            }
        }

        // Child left edges are zero until layout, so the scroll waits for the next global layout;
        // the listener removes itself first so it runs once per rebuild.
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                    if (viewTreeObserver != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            viewTreeObserver.removeGlobalOnLayoutListener(this);
                        } else {
                            viewTreeObserver.removeOnGlobalLayoutListener(this);
                        }
                    }

                    scrollToPosition(currentPosition, 0);
                }
            });
        }
    }

    /**
     * Scrolls so the child at this index sits tabOffset pixels from the left edge, shifted right
     * by offset. Example: position 2 with left 300 and offset 0 gives 300 - 52 = 248; position 0
     * with offset 0 skips the margin and scrolls to that child's own left edge.
     */
    private void scrollToPosition(final int position, final int offset) {
        if (count != 0) {
            final View child = container.getChildAt(position);
            if (child != null) {
                int scrollX = child.getLeft() + offset;
                if (position > 0 || offset > 0) {
                    scrollX -= tabOffset;
                }
                if (scrollX != getScrollX()) {
                    scrollTo(scrollX, 0);
                }
            }
        }
    }
}
