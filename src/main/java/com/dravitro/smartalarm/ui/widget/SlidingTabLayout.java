/*
 * Horizontal row of tabs bound to a ViewPager, with one tab per adapter page. Tapping a tab
 * selects its page, and page scrolling moves the strip indicator and scrolls the row so the
 * current tab stays in view. setViewPager clears the strip, installs an internal
 * PageChangeListener on the pager and builds the tabs; that listener passes every pager callback
 * on to the optional listener from setOnPageChangeListener. Tab views come from a TabViewFactory
 * if one is set, otherwise a layout resource, otherwise a default bold text view.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies a tab view for each page index and the text view inside it that receives the page
     * title. getTitleView may return null, and then the tab itself is used if it is a TextView.
     */
    public interface TabViewFactory {
    	
        TextView getTitleView(View tabView);
        View createTabView(int index);
    }
    
    public interface TabColorizer {

        /**
         * @param position Current page index.
         * @return Returns the indicator color for {@code position}.
         */
        int getIndicatorColor(int position);

        /**
         * @param position Current page index.
         * @return Returns the divider color for {@code position}.
         */
        int getDividerColor(int position);

    }

    /**
     * Maps a tapped tab to its page by its position among the strip's children, so tab order must
     * match adapter order.
     */
    private class TabClickListener implements OnClickListener {
    	
        @Override
        public void onClick(View view) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (view == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
        
    }
    
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		
	     /**
	      * Latest pager scroll state, used by onPageSelected to tell a selection at rest from one
	      * made during a drag or settle.
	      */
	     private int scrollState;
	     
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                // If we don't have any tabs or the position is out of range, return early
                return;
            }
            
            tabStrip.onPageScrolled(position, positionOffset);
            
            View selectedTitle = tabStrip.getChildAt(position);
            // Scrolls in proportion into the tab: halfway through a page (0.5) on a 200px tab adds
            // 100px.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
            	pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
            	pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the strip, so only a
            // selection made while idle snaps it here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            
            if (pageChangeListener != null) {
            	pageChangeListener.onPageSelected(position);
            }
            
            // Marks only the selected tab, so selector backgrounds and text colours can reflect
            // it.
            updateSelectedTab(position);
        }
        
        private void updateSelectedTab(int position) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View child = tabStrip.getChildAt(i);
                child.setSelected(i == position);
            }
        }
        
    }

    /**
     * Margin in dp kept before the selected tab when scrolling; the constructor converts it to
     * pixels with the display density.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    private int tabLayoutResId;
    private int tabTitleResId;

    private int tabOffset;

    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Optional listener that receives every pager callback after this layout's own handling.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabViewFactory tabViewFactory;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // For example, at density 2.0 the offset is 48 pixels.
        tabOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        // The strip is this scroll view's single child; tabs are added to the strip, not to this
        // view.
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setCustomTabViewFactory(TabViewFactory tabViewFactory) {
        this.tabViewFactory = tabViewFactory;
    }

    public void setViewPager(ViewPager viewPager) {
        // Existing tabs are cleared first, so calling this again rebuilds the tabs for the new
        // pager; passing null leaves an empty strip.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            PageChangeListener pageChangeListener = new PageChangeListener();
			// Replaces any listener already set on the pager this way, so other code should listen
			// through setOnPageChangeListener on this layout instead.
			viewPager.setOnPageChangeListener(pageChangeListener);
			populateTabs();
            
	        // Binding does not go through onPageSelected, so the external listener and the tab
	        // selection are seeded by hand for the current page.
	        int currentItem = this.viewPager.getCurrentItem();
	        if (this.pageChangeListener != null) {
	    	    this.pageChangeListener.onPageSelected(currentItem);
	        }
	        
	        pageChangeListener.updateSelectedTab(currentItem);
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setCustomTabViewFactory(SlidingTabLayout.TabViewFactory)}.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        // The theme's selectable background and all-caps text are applied only on API levels that
        // support them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // If we're running on Honeycomb or newer, then we can use the Theme's
            // selectableItemBackground
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // If we're running on ICS or newer, enable all-caps
            textView.setAllCaps(true);
        }

        // 16dp of padding on every side, e.g. 32px at density 2.0.
        int paddingValue = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);

        return textView;
    }

    private void populateTabs() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        // Tabs are built for the adapter's count at this moment; later adapter changes show only
        // after setViewPager is called again.
        for (int i = 0; i < adapter.getCount(); i++) {
        	
            View tabView = null;
            TextView tabTitleView = null;

            if (tabLayoutResId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
            }
            
            // The factory runs after the layout branch, so when both are configured the factory's
            // view wins.
            if (tabViewFactory != null) {
            	
                tabView = tabViewFactory.createTabView(i);
                tabTitleView = tabViewFactory.getTitleView(tabView);
                
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // Without an explicit title view, a tab that is itself a TextView receives the title.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }
            
            if (tabTitleView != null) {
            	tabTitleView.setText(adapter.getPageTitle(i));
            }

            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Scrolls the row to the pager's current tab each time the view is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab's left edge plus extraOffset lands tabOffset from the left, except for
     * the first tab at rest; out-of-range indexes are ignored. For example, tab 2 at left 300px
     * with extraOffset 0 and tabOffset 48 scrolls to 252.
     */
    private void scrollToTab(int tabIndex, int extraOffset) {
        final int tabCount = tabStrip.getChildCount();
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + extraOffset;

            // The first tab at rest scrolls to exactly 0 instead of a negative position.
            if (tabIndex > 0 || extraOffset > 0) {
                // If we're not at the first child or are mid-scroll, make sure we obey the offset
                targetScrollX -= tabOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

}
