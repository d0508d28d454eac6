/*
 * Abstract base for a swipeable help tutorial. onCreateView inflates a ViewPager and pins a footer
 * holding a circle page indicator to its bottom as a decor view. onActivityCreated then gives the
 * pager a HelpPagerAdapter, whose pages pair entries of a text array and an image array by index.
 * It also links the indicator to the pager and switches HomeActivity's action bar to an up arrow
 * with the tutorial title. Page changes reach this fragment through the indicator and are reported
 * to analytics. onDestroyView recycles the adapter's image TypedArray.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.viewpagerindicator.CirclePageIndicator;

public abstract class HelpTutorialFragment2 extends BaseAlarmFragment
		implements ViewPager.OnPageChangeListener {
	
	private ViewPager pager;
	private CirclePageIndicator indicator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so the up/home item reaches onOptionsItemSelected.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_help_tutorial_pager,
				container, false);
		if (root != null) {
			pager = (ViewPager) root.findViewById(R.id.help_tutorial_pager);
			// Clears any children the layout gave the pager before the footer is added as its only
			// non-page child.
			pager.removeAllViews();
			
			View footer = inflater.inflate(R.layout.include_help_pager_footer,
					pager, false);
			if (footer != null) {
				indicator = (CirclePageIndicator) footer.findViewById(R.id.pager_indicator);
				
				ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
				lp.width = ViewPager.LayoutParams.FILL_PARENT;
				lp.height = ViewPager.LayoutParams.WRAP_CONTENT;
				// A decor child is laid out by the pager itself instead of being treated as a
				// page. With gravity BOTTOM the footer stays fixed under the pages while they
				// scroll.
				lp.isDecor = true;
				lp.gravity = Gravity.BOTTOM;
				pager.addView(footer, -1, lp);
			}
		}
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		pager.setAdapter(new HelpPagerAdapter(getActivity()));
		indicator.setViewPager(pager);
		// The indicator registers itself as the pager's listener and forwards page events to the
		// listener set here. That is why this fragment listens on the indicator, not on the pager.
		indicator.setOnPageChangeListener(this);
		
		Activity activity = getActivity();
		if (activity == null) {
			throw new IllegalStateException("Fragment " + this
					+ " not attached to Activity");
		}
		if (activity instanceof HomeActivity) {
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			HomeActivity homeActivity = ((HomeActivity) activity);
			// Replaces the drawer toggle with the up arrow and hides the host's own menu while the
			// tutorial is shown.
			homeActivity.setDrawerIndicatorEnabled(false);
			homeActivity.setOptionsMenuVisible(false);
			homeActivity.setActionBarTitle(getString(R.string.menu_help_tutorial));
		}
	}
	
	@Override
	public void onDestroyView() {
		// Recycles the TypedArray obtained in the adapter's constructor. The adapter cannot
		// resolve images afterwards, so this runs only when the view is torn down.
		PagerAdapter adapter = pager.getAdapter();
		if (adapter instanceof HelpPagerAdapter) {
			((HelpPagerAdapter) adapter).images.recycle();
		}
		super.onDestroyView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				Activity activity = getActivity();
				if (activity != null) {
					activity.onBackPressed();
				}
				// The up press is consumed even when no activity is attached.
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		if (isAdded() && pager != null) {
			// Uses the pager's current item, so selecting the third page sends
			// "help_tutorial_page_2".
			AnalyticsTracker.sendAppView(getActivity(), "help_tutorial_page_" + pager.getCurrentItem());
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * The page count comes from the text array alone, so the image array must have at least as
	 * many entries, since it is read at the same index.
	 */
	private static class HelpPagerAdapter extends PagerAdapter {
		
		private final LayoutInflater inflater;
		private final TypedArray images;
		private final String[] texts;
		
		private HelpPagerAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			
			texts = context.getResources().getStringArray(
					R.array.tutorial_step_texts);
			images = context.getResources().obtainTypedArray(
					R.array.tutorial_step_images);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View root = inflater.inflate(R.layout.fragment_help_tutorial_step,
					null);
			
			TextView view = (TextView) root.findViewById(android.R.id.text1);
			view.setText(texts[position]);
			
			// Falls back to resource id 0 when the image array has no resource at this position.
			int imageId = images.getResourceId(position, 0);
			ImageView image = (ImageView) root.findViewById(R.id.imageView);
			image.setImageResource(imageId);
			
			// The page view itself is returned as the key, which isViewFromObject matches by
			// identity and destroyItem removes.
			container.addView(root);
			return root;
		}
		
		@Override
		public int getCount() {
			return texts.length;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}
	}
}
