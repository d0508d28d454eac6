/*
 * Shows the current alarm on swipeable clock faces, one page for each ClockFace value, next to a
 * sleep mode view, a weather button, a stop button and a native ad. The alarm arrives in the
 * "alarm" argument made by createArguments. onActivityCreated reads it, builds the adapter and
 * opens the face stored in the alarm. Swiping to another face writes that face to the alarm's
 * content Uri through an AsyncQueryHandler, and the completed write replaces the fragment's alarm.
 * Weather and stop clicks reach the activity through WatchActionListener, which is held from
 * onAttach until onDetach.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravitro.banners.ui.widget.AdContainer;
import com.dravitro.banners.ui.widget.NativeAdViewWrapper;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.smartalarm.app.AdsManager;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.constants.ClockFace;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.ui.ActivityHost;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.widget.AnalogClock;
import com.dravitro.smartalarm.ui.widget.DigitalClockView;
import com.dravitro.smartalarm.ui.widget.MainMenuController;
import com.dravitro.smartalarm.ui.widget.SleepModeView;
import com.viewpagerindicator.CirclePageIndicator;

public class WatchFragment
		extends BaseAlarmFragment
		implements ViewPager.OnPageChangeListener, View.OnClickListener, AdContainer.AdDataListener, MainMenuController.StateSaver
{
	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
	/**
	 * Built only when the argument alarm is non-null in onActivityCreated.
	 */
	private WatchPagerAdapter adapter;

	private AlarmUpdateHandler updateHandler;
	/**
	 * Taken from the arguments, then replaced by each completed face update and by save, so it
	 * tracks the last state written or restored.
	 */
	private Alarm alarm;

	private SleepModeView sleepModeView;
	private WatchActionListener listener;

	/**
	 * The "alarm" key must match the reads in onActivityCreated and save.
	 */
	public static Bundle createArguments(Alarm alarm)
	{
		Bundle arguments = new Bundle();
		arguments.putParcelable("alarm", alarm);
		return arguments;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// An activity that does not implement the listener leaves it null, and weather, stop and
		// refresh events are then dropped.
		if (activity instanceof WatchActionListener)
			listener = (WatchActionListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_watch_pager, container, false);
		if (view != null)
		{
			pager = (ViewPager) view.findViewById(R.id.watch_pager);
			pager.setOnPageChangeListener(this);
			pager.removeAllViews();

			sleepModeView = (SleepModeView) view.findViewById(R.id.sleep_mode);

			view.findViewById(R.id.weather).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (listener != null)
						listener.onWeatherClicked();
				}
			});

			pageIndicator = (CirclePageIndicator) view.findViewById(R.id.watch_list_indicator);

			view.findViewById(R.id.action_stop).setOnClickListener(this);

			NativeAdViewWrapper adContainer = (NativeAdViewWrapper) view.findViewById(R.id.ad_native_view);
			if (adContainer != null)
			{
				// Ad close clicks arrive in onClick, whose switch ignores every id other than the
				// stop button.
				adContainer.setCloseClickListener(this);
				AdsManager.from(getActivity()).showNativeAd(adContainer, "com.plussports.sleeptracker.ads.sleep");
			}
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Context context = getActivity();
		if (context == null)
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");

		updateHandler = new AlarmUpdateHandler(context.getContentResolver());

		Bundle arguments = getArguments();
		if (arguments != null)
		{
			alarm = arguments.getParcelable("alarm");

			sleepModeView.setAlarm(alarm);

			if (alarm != null)
			{
				// The wake-up window is only looked up for best-phase sleep mode and is 0
				// otherwise; it reaches the adapter as its format value.
				int wakeUpWindow = alarm.sleepMode.isBestPhaseMode()
						? SettingsFragment.getWakeUpWindowOrDefault(context, 0) : 0;

				adapter = new WatchPagerAdapter(alarm, wakeUpWindow);
				pager.setAdapter(adapter);
				pageIndicator.setViewPager(pager);

				// Pages follow ClockFace.values() order, so a face's ordinal is its page index.
				int startPage = alarm.currentWatch.ordinal();
				pager.setCurrentItem(startPage);
				// Registers through the indicator, because setViewPager replaced the pager
				// listener set in onCreateView with the indicator, which forwards events here.
				pageIndicator.setOnPageChangeListener(this);
			}

			Activity activity = getActivity();
			if (activity instanceof HomeActivity)
			{
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(false);

				HomeActivity host = (HomeActivity) activity;
				host.setDrawerIndicatorEnabled(false);
				host.setOptionsMenuVisible(false);
				host.setActionBarTitle(getString(R.string.app_name));
			}
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing the listener stops clicks or refreshes arriving after detach from reaching the
		// old activity.
		listener = null;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.action_stop:
				// With no alarm or no listener the tap does nothing, not even the CRM event.
				if (alarm != null && listener != null)
				{
					AnalyticsTracker.sendCrmEvent(view.getContext(), 306, new CrmTrackParam[0]);
					listener.onStopAlarm(alarm);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// Persists the newly shown face so the next launch opens on it.
		if (alarm != null && updateHandler != null)
			updateHandler.updateWatchType(alarm, adapter.getWatchType(position));
		// For the ANALOG face the view sent is "watch_ANALOG".
		if (isAdded() && pager != null)
			AnalyticsTracker.sendAppView(getActivity(), "watch_" + ClockFace.values()[pager.getCurrentItem()].name());
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	/**
	 * Takes the alarm from the given bundle rather than writing to it, then hands it to the
	 * adapter so the pages rebuild with it; a null bundle changes nothing.
	 */
	@Override
	public void save(Bundle savedState)
	{
		if (savedState != null)
		{
			alarm = savedState.getParcelable("alarm");
			adapter.setAlarm(alarm);
		}
	}

	@Override
	public void onHostRefresh()
	{
		if (listener != null)
			listener.onHostRefresh();
	}

	private class AlarmUpdateHandler
			extends AsyncQueryHandler
	{
		public AlarmUpdateHandler(ContentResolver cr)
		{
			super(cr);
		}

		/**
		 * Works on a copy so the current alarm stays unchanged until the write completes. Nothing
		 * is written when the face is already the stored one. getChangedValues supplies the
		 * changed columns, and the copy travels as the cookie under token 2.
		 */
		public void updateWatchType(Alarm alarm, ClockFace watchType)
		{
			Alarm updatedAlarm = new Alarm(alarm);
			updatedAlarm.currentWatch = watchType;
			if (!alarm.equals(updatedAlarm))
			{
				ContentValues values = updatedAlarm.getChangedValues(alarm);
				startUpdate(2, updatedAlarm, updatedAlarm.getUri(), values, null, null);
			}
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result)
		{
			switch (token)
			{
				case 2:
					// The cookie is the copy written to the provider, so the fragment's alarm now
					// matches the stored row.
					WatchFragment.this.alarm = (Alarm) cookie;
					break;
			}
		}
	}

	public interface WatchActionListener
			extends ActivityHost
	{
		public void onWeatherClicked();

		public void onStopAlarm(Alarm alarm);
	}

	private static class WatchPagerAdapter
			extends PagerAdapter
	{
		/**
		 * Enum constants are singletons, so the alarm field each ClockFace carries is shared by
		 * every adapter and is overwritten by each instantiateItem.
		 */
		private static final ClockFace[] types = ClockFace.values();
		private Alarm alarm;
		/**
		 * Holds the wake-up window from onActivityCreated and passes it only to the digital clock.
		 */
		private int format;

		private WatchPagerAdapter(Alarm alarm, int format)
		{
			this.alarm = alarm;
			this.format = format;
		}

		@Override
		public int getCount()
		{
			return types.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object o)
		{
			// instantiateItem returns the page view itself, so both sides are views tagged with
			// their face; they match when the faces and the alarms those faces carry are equal.
			ClockFace type1 = (ClockFace) view.getTag();
			ClockFace type2 = (ClockFace) ((View) o).getTag();
			return type1 == type2 && type1.alarm.equals(type2.alarm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			final View view;
			Context context = container.getContext();
			if (context != null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				final ClockFace watchType = types[position];
				view = inflater.inflate(watchType.getLayoutRes(), container, false);
				if (view != null)
				{
					// Stamping the face with this adapter's alarm lets getItemPosition tell later
					// whether the page shows the current alarm.
					watchType.alarm = alarm;
					switch (watchType)
					{
						case ANALOG:
							AnalogClock clock = (AnalogClock) view.findViewById(R.id.analog_clock);
							// The second argument hides the alarm time when the sleep mode has no alarm.
							clock.setAlarm(alarm, !alarm.sleepMode.isAlarmModeEnabled());
							break;
						case DIGITAL:
							DigitalClockView digitalClock = (DigitalClockView) view.findViewById(R.id.digital_clock);
							// Same hide flag as the analog face, plus the wake-up window value
							// held in format.
							digitalClock.setAlarm(alarm, !alarm.sleepMode.isAlarmModeEnabled(), format);
							break;
					}

					view.setTag(watchType);

					container.addView(view);
				}
			}
			else
				view = null;
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object o)
		{
			container.removeView((View) o);
		}

		@Override
		public int getItemPosition(Object o)
		{
			// After setAlarm the faces still carry the old alarm, so the equality check fails and
			// POSITION_NONE is returned. The pager then destroys the page and calls
			// instantiateItem, which stamps the face with the new alarm.
			ClockFace type = (ClockFace) ((View) o).getTag();

			for (int i = 0; i < types.length; i++)
			{
				if (types[i] == type && types[i].alarm.equals(alarm))
					return i;
			}

			return POSITION_NONE;
		}

		public void setAlarm(Alarm alarm)
		{
			this.alarm = alarm;
			notifyDataSetChanged();
		}

		public ClockFace getWatchType(int position)
		{
			return types[position];
		}
	}
}
