/*
 * Shows a four-page swipeable upgrade promotion inside the host activity. Each page shows an icon,
 * a title, an info text and a button that opens the market upgrade link. onCreateView inflates the
 * pager and pins a footer holding a circle indicator to its bottom. onActivityCreated attaches the
 * page adapter and the indicator and sets up the HomeActivity action bar. Selecting a page reports
 * an analytics app view named after the page index.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.dravitro.smartalarm.ui.widget.FragmentPagerAdapterBase;
import com.viewpagerindicator.CirclePageIndicator;

@Deprecated
public class UpgradeFragment
		extends BaseAlarmFragment
		implements ViewPager.OnPageChangeListener
{
	/**
	 * Both this and pageIndicator are assigned in onCreateView, and onActivityCreated uses them
	 * without null checks, so it relies on that inflation having found them.
	 */
	private ViewPager pager;
	private CirclePageIndicator pageIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this the fragment never receives the home/up item in onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_promo_pager, container, false);
		if (view != null)
		{
			pager = (ViewPager) view.findViewById(R.id.promo_pager);
			// Clears any children the layout put inside the pager, so the footer decor view added
			// below is its only non-page child.
			pager.removeAllViews();
			View footer = inflater.inflate(R.layout.include_promo_pager_footer, pager, false);
			if (footer != null)
			{
				pageIndicator = (CirclePageIndicator) footer.findViewById(R.id.pager_indicator);

				// The footer is a decor view pinned to the bottom of the pager
				ViewPager.LayoutParams params = new ViewPager.LayoutParams();
				params.width = ViewPager.LayoutParams.MATCH_PARENT;
				params.height = ViewPager.LayoutParams.WRAP_CONTENT;
				params.isDecor = true;
				params.gravity = Gravity.BOTTOM;

				// Index -1 appends the footer, and isDecor keeps ViewPager from counting it as a
				// page while it lays the footer out along the bottom edge.
				pager.addView(footer, -1, params);
			}
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		PromoPagerAdapter adapter = new PromoPagerAdapter(getFragmentManager());
		adapter.clearFragments(pager.getId());
		pager.setAdapter(adapter);
		// setViewPager makes the indicator the pager's page change listener, so this fragment
		// registers through the indicator, which forwards page events to it.
		pageIndicator.setViewPager(pager);
		pageIndicator.setOnPageChangeListener(this);

		Activity activity = getActivity();
		// Detached use is treated as a programming error rather than silently skipping the action
		// bar setup.
		if (activity == null)
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");

		if (activity instanceof HomeActivity)
		{
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);

			HomeActivity host = (HomeActivity) activity;
			// The drawer indicator and the up arrow are both enabled here, and the host's own
			// options menu is hidden while the promotion is shown.
			host.setDrawerIndicatorEnabled(true);
			host.setOptionsMenuVisible(false);
			host.setActionBarTitle(getString(R.string.menu_upgrade));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The up arrow behaves like the back key; it is consumed even when no activity is
			// attached.
			case android.R.id.home:
				Activity activity = getActivity();
				if (activity != null)
					activity.onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// The isAdded check keeps getActivity non-null; when the third page is selected the view
		// sent is "upgrade_page_2".
		if (isAdded() && pager != null)
			AnalyticsTracker.sendAppView(getActivity(), "upgrade_page_" + pager.getCurrentItem());
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	/**
	 * Gives subclasses access to the pager built in onCreateView; it is null before that call.
	 */
	protected ViewPager getPager()
	{
		return pager;
	}

	private static class PromoPagerAdapter
			extends FragmentPagerAdapterBase
	{
		public PromoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			// Must equal the number of cases in getItem: positions 0 to 3 map to the four promo
			// pages, and any other position gets null.
			return 4;
		}

		@Override
		public Fragment getItem(int position)
		{
			switch (position)
			{
				case 0:
					return new NoAdPromoPage();
				case 1:
					return new SleepModePromoPage();
				case 2:
					return new MusicPromoPage();
				case 3:
					return new WeatherPromoPage();
				default:
					return null;
			}
		}
	}

	/**
	 * Subclass constructors fill the three resource ids and the tracking name. Constructors run
	 * before onCreateView, which reads the ids to fill the icon, title, info and button views. A
	 * field a subclass leaves unset stays 0 or null.
	 */
	public static abstract class PromoPage
			extends BaseAlarmFragment
			implements View.OnClickListener
	{
		protected int titleRes, infoRes, iconRes;
		protected String trackingName;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.fragment_promo_page, container, false);
			if (view != null)
			{
				ImageView icon = (ImageView) view.findViewById(R.id.promo_icon);
				TextView title = (TextView) view.findViewById(android.R.id.text1);
				TextView info = (TextView) view.findViewById(android.R.id.text2);
				TextView getNow = (TextView) view.findViewById(R.id.promo_get_now);

				if (icon != null)
				{
					icon.setImageResource(iconRes);
					icon.setContentDescription(getString(titleRes));
				}
				if (title != null)
					title.setText(titleRes);
				if (info != null)
					info.setText(infoRes);
				if (getNow != null)
				{
					getNow.setText(R.string.upgrade_now);
					getNow.setOnClickListener(this);
				}
			}
			return view;
		}

		@Override
		public void onClick(View view)
		{
			// Guards getString, startActivity and getActivity, which need an attached activity.
			if (isAdded())
			{
				Uri marketUri = Uri.parse(getString(R.string.market_upgrade_url));
				// The market link opens as a view intent in a new task; the button press is
				// tracked only after startActivity returns without throwing.
				startActivity(new Intent(Intent.ACTION_VIEW).setData(marketUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

				AnalyticsTracker.sendButtonPress(getActivity(), trackingName);
			}
		}
	}

	/**
	 * Page 0 of the adapter; its tracking name is sent when its button is tapped.
	 */
	public static class NoAdPromoPage
			extends PromoPage
	{
		public NoAdPromoPage()
		{
			iconRes = R.drawable.upgrade_no_ad;
			titleRes = R.string.upgrade_no_ad_title;
			infoRes = R.string.upgrade_no_ad_info;
			trackingName = "upgrade_from_upgrade_no_ad";
		}
	}

	public static class SleepModePromoPage
			extends PromoPage
	{
		public SleepModePromoPage()
		{
			iconRes = R.drawable.upgrade_sleep_mode;
			titleRes = R.string.upgrade_sleep_mode_title;
			infoRes = R.string.upgrade_sleep_mode_info;
			trackingName = "upgrade_from_upgrade_sleep_mode";
		}
	}

	public static class MusicPromoPage
			extends PromoPage
	{
		public MusicPromoPage()
		{
			iconRes = R.drawable.upgrade_music;
			titleRes = R.string.upgrade_music_title;
			infoRes = R.string.upgrade_music_info;
			trackingName = "upgrade_from_upgrade_music";
		}
	}

	public static class WeatherPromoPage
			extends PromoPage
	{
		public WeatherPromoPage()
		{
			iconRes = R.drawable.upgrade_weather;
			titleRes = R.string.upgrade_weather_title;
			infoRes = R.string.upgrade_weather_info;
			trackingName = "upgrade_from_upgrade_weather";
		}
	}
}
