/*
 * Abstract base for a pager that walks through tutorial steps, each a text and an image taken by
 * index from two parallel resource arrays. onCreateView adds a circle page indicator footer to the
 * pager as a bottom decor view. onActivityCreated attaches the adapter, binds the indicator and
 * sets up HomeActivity's action bar, and onDestroyView recycles the image array. The page change
 * callbacks do nothing here, and subclasses may override them.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.viewpagerindicator.CirclePageIndicator;

public abstract class TutorialPagerFragment extends BaseAlarmFragment implements ViewPager.OnPageChangeListener {

    protected ViewPager viewPager;
    private CirclePageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tutorial_pager, container, false);
        if (root != null) {
            viewPager = (ViewPager) root.findViewById(R.id.tutorial_pager);
            // Clears any children the layout gave the pager before the footer is added.
            viewPager.removeAllViews();

            View footer = inflater.inflate(R.layout.include_tutorial_pager_footer, viewPager, false);
            if (footer != null) {
                pageIndicator = (CirclePageIndicator) footer.findViewById(R.id.pager_indicator);

                ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
                layoutParams.width = ViewPager.LayoutParams.FILL_PARENT;
                layoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
                // ViewPager lays out a decor child as a fixed overlay rather than as a page, so
                // the indicator stays at the bottom while pages scroll beneath it.
                layoutParams.isDecor = true;
                layoutParams.gravity = Gravity.BOTTOM;
                // Index -1 appends the footer after any other children.
                viewPager.addView(footer, -1, layoutParams);
            }
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        viewPager.setAdapter(new TutorialPagerAdapter(getActivity()));
        pageIndicator.setViewPager(viewPager);
        // CirclePageIndicator makes itself the pager's page change listener in setViewPager and
        // forwards the events, so this fragment registers with the indicator rather than the
        // pager.
        pageIndicator.setOnPageChangeListener(this);

        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.setOptionsMenuVisible(false);
            homeActivity.setDrawerIndicatorEnabled(false);
            homeActivity.setActionBarTitle(getString(R.string.menu_help_tutorial));
        }
    }

    @Override
    public void onDestroyView() {
        // The TypedArray is recycled once the views are gone; the instanceof check also covers a
        // pager with no adapter.
        if (viewPager != null && viewPager.getAdapter() instanceof TutorialPagerAdapter) {
            ((TutorialPagerAdapter) viewPager.getAdapter()).stepImages.recycle();
        }
        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private static class TutorialPagerAdapter extends android.support.v4.view.PagerAdapter {

        private final LayoutInflater layoutInflater;

        private final String[] stepTexts;
        /**
         * Indexed in step with stepTexts; getCount uses the text count, so the image array needs
         * at least as many entries.
         */
        private final TypedArray stepImages;

        private TutorialPagerAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            stepTexts = context.getResources().getStringArray(R.array.tutorial_step_texts);

            stepImages = context.getResources().obtainTypedArray(R.array.tutorial_step_images);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and then added to the container, because the adapter
            // itself adds and removes the page views.
            View root = layoutInflater.inflate(R.layout.fragment_help_tutorial_step, null);
            ((TextView)root.findViewById(android.R.id.text1)).setText(this.stepTexts[position]);

            // Returns 0 when the entry at this position holds no resource.
            int resId = stepImages.getResourceId(position, 0);
            ((ImageView)root.findViewById(R.id.imageView)).setImageResource(resId);

            container.addView(root);
            return root;
        }

        @Override
        public int getCount() {
            return stepTexts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its root view, as returned by instantiateItem.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
}
