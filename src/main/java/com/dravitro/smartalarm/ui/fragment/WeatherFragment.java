/*
 * Lists forecast rows from the weather content provider, with a detailed first row for today and
 * compact rows for the following days. A CursorLoader with id 2 queries forecasts dated from now
 * onward in date order, and its cursor is swapped into WeatherAdapter. The loader restarts when
 * the weather preferences change and, while the fragment is resumed, when the time from
 * TimeFormatter.tomorrowMidnight() is reached. WeatherFormatter turns the stored values into text
 * using the user's unit preferences.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitro.smartalarm.constants.ForecastMode;
import com.dravitro.smartalarm.constants.WeatherFormatter;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Weather;
import com.dravitro.smartalarm.provider.query.WeatherContract;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.util.TimeFormatter;

public class WeatherFragment
		extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, WeatherFormatter.WeatherConfigListener
{
	/**
	 * Created with the fragment, so posted refreshes run on the thread that built it.
	 */
	private Handler handler = new Handler();
	private WeatherAdapter adapter;
	private WeatherFormatter.WeatherPreferenceListener settingsObserver = new WeatherFormatter.WeatherPreferenceListener();

	/**
	 * Restarts the loader and then schedules itself again for the next tomorrowMidnight time, so
	 * one post keeps refreshing daily. If that time is 3,600,000 ms away, the next run comes in
	 * one hour.
	 */
	private Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// A detached fragment neither restarts the loader nor reposts, which ends the chain.
			if (isAdded())
			{
				onWeatherConfigChanged();

				Time time = TimeFormatter.tomorrowMidnight();
				handler.postDelayed(refreshRunnable, time.toMillis(false) - System.currentTimeMillis());
			}
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		// Paired with unregister in onDetach. Setting changes arrive in onWeatherConfigChanged.
		settingsObserver.register(settings, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// A transparent selector leaves the alternating row backgrounds unchanged when a row is
		// pressed.
		ListView listView = getListView();
		if (listView != null)
			listView.setSelector(android.R.color.transparent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The adapter starts without a cursor, so the list stays empty until the loader delivers.
		adapter = new WeatherAdapter(getActivity());
		setListAdapter(adapter);

		LoaderManager loaderManager = getLoaderManager();
		// initLoader reuses an existing loader with id 2 and its data, and builds one through
		// onCreateLoader only when none exists.
		if (loaderManager != null)
			loaderManager.initLoader(2, null, this);

		Activity activity = getActivity();
		if (activity == null)
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");

		if (activity instanceof HomeActivity)
		{
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);

			HomeActivity host = (HomeActivity) activity;
			host.setDrawerIndicatorEnabled(false);
			host.setOptionsMenuVisible(false);
			host.setActionBarTitle(getString(R.string.weather_title));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Time time = TimeFormatter.tomorrowMidnight();
		// Starts the midnight refresh chain; onPause removes it, so a paused fragment does not
		// restart its loader.
		handler.postDelayed(refreshRunnable, time.toMillis(false) - System.currentTimeMillis());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		Activity activity = getActivity();
		// Unregisters from the same default preferences that onAttach registered with, but only if
		// an activity is still available.
		if (activity != null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
			settingsObserver.unregister(settings);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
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
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		CursorLoader loader = null;

		// When not added, null is returned and no loader is created.
		if (isAdded())
		{
			loader = new CursorLoader(getActivity());
			switch (id)
			{
				case 2:
					// The lower bound is fixed when the loader is built; only a restart moves it
					// forward.
					loader.setUri(WeatherContract.buildTypeDateUri(ForecastMode.FORECAST, System.currentTimeMillis()));
					loader.setProjection(WeatherContract.PROJECTION);
					// Ascending dates put today's forecast first, which the adapter shows with the
					// detailed row type.
					loader.setSortOrder("weather.date ASC");
					break;
			}
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		swapCursor(loader, cursor);
	}

	public void swapCursor(Loader<Cursor> loader, Cursor cursor)
	{
		// Only cursors from loader 2 reach the adapter; other ids are ignored.
		switch (loader.getId())
		{
			case 2:
				adapter.swapCursor(cursor);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	@Override
	public void onWeatherConfigChanged()
	{
		LoaderManager loaderManager = getLoaderManager();
		// A restart calls onCreateLoader again, which moves the query's lower date bound to the
		// current time and rereads the formatter's settings on the next bind.
		if (loaderManager != null)
			loaderManager.restartLoader(2, null, this);
	}

	private static class WeatherAdapter
			extends CursorAdapter
	{
		private final LayoutInflater inflater;
		/**
		 * Reads units from the default preferences when rows are bound.
		 */
		private WeatherFormatter settings;

		@Override
		public Object getItem(int position)
		{
			// Callers of getItem get a Weather built from the row instead of the raw cursor.
			return getWeather(position);
		}

		public WeatherAdapter(Context context)
		{
			// No cursor and no automatic requery; rows appear only after swapCursor hands in a
			// loaded cursor.
			super(context, null, false);
			this.inflater = LayoutInflater.from(context);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			this.settings = new WeatherFormatter(preferences);
		}

		public Weather getWeather(int position)
		{
			// The base getItem returns the cursor moved to the position, or null when no valid
			// cursor is set.
			Cursor cursor = (Cursor) super.getItem(position);
			return cursor == null ? null : new Weather(cursor);
		}

		@Override
		public int getViewTypeCount()
		{
			// Two types let the list recycle today rows and weekday rows separately so a holder
			// never binds to the wrong layout.
			return 2;
		}

		// The first row shows today's weather, the others show the following days
		@Override
		public int getItemViewType(int position)
		{
			return position == 0 ? 0 : 1;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			WeatherAdapter.WeatherItemHolder viewHolder;

			// CursorAdapter moves the cursor to the row before newView, so its position picks the
			// holder type.
			int viewType = getItemViewType(cursor.getPosition());

			switch (viewType)
			{
				case 0:
					viewHolder = new TodayViewHolder();
					break;
				case 1:
					viewHolder = new WeekdayViewHolder();
					break;
				default:
					throw new IllegalStateException("Unknown viewType: " + viewType);
			}

			// The holder picks the layout and caches its views in the tag, where bindView finds it
			// again on recycling.
			View view = inflater.inflate(viewHolder.getLayoutRes(), parent, false);
			if (view != null)
			{
				viewHolder.bindViews(view);
				view.setTag(viewHolder);
			}

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// A view whose tag is not set, as when its inflation returned null, is left unbound.
			WeatherItemHolder viewHolder = (WeatherItemHolder) view.getTag();
			// Even positions (0, 2, 4) get the grey background and odd ones get black, set on every
			// bind since recycled rows may now sit at a position of the other parity.
			if (cursor != null)
				view.setBackgroundResource(cursor.getPosition() % 2 == 0 ? R.drawable.grey_transparent_bg : R.drawable.black_transparent_bg);
			if (viewHolder != null && cursor != null)
				viewHolder.bindData(context, cursor, settings);
		}


		/**
		 * Detailed layout for position 0, showing location, pressure, wind, temperature, humidity
		 * and condition.
		 */
		private static class TodayViewHolder
				implements WeatherAdapter.WeatherItemHolder
		{
			TextView cityView;
			TextView regionView;
			TextView pressureView;
			ImageView conditionIconView;
			TextView windView;
			TextView dayTemperatureView;
			TextView conditionTitleView;
			TextView humidityView;

			@Override
			public int getLayoutRes()
			{
				return R.layout.list_item_weather_today;
			}

			@Override
			public void bindViews(View container)
			{
				cityView = (TextView) container.findViewById(R.id.weather_city);
				regionView = (TextView) container.findViewById(R.id.weather_region);
				pressureView = (TextView) container.findViewById(R.id.weather_pressure);
				conditionIconView = (ImageView) container.findViewById(R.id.weather_condition_icon);
				windView = (TextView) container.findViewById(R.id.weather_wind);
				dayTemperatureView = (TextView) container.findViewById(R.id.weather_temperature_day);
				conditionTitleView = (TextView) container.findViewById(R.id.weather_condition_title);
				humidityView = (TextView) container.findViewById(R.id.weather_humidity);
			}

			@Override
			public void bindData(Context context, Cursor cursor, WeatherFormatter settings)
			{
				// A new Weather is read from the cursor's current row on each bind.
				Weather weather = new Weather(cursor);

				cityView.setText(weather.city);
				regionView.setText(weather.region);
				pressureView.setText(settings.formatPressure(context, weather.pressure));
				windView.setText(settings.formatWindSpeed(context, weather.windSpeed, weather.windDirection));
				dayTemperatureView.setText(settings.formatTemperature(context, weather.dayTemperature));
				// Humidity is filled into the weather_humidity string resource.
				humidityView.setText(context.getString(R.string.weather_humidity, weather.humidity));
				// Visibility is reset on each bind because recycled rows may have been hidden by
				// an earlier row without a condition.
				if (weather.condition != null)
				{
					conditionTitleView.setText(weather.conditionMain);
					conditionIconView.setImageResource(weather.condition.getIconRes());

					conditionTitleView.setVisibility(View.VISIBLE);
					conditionIconView.setVisibility(View.VISIBLE);
				}
				else
				{
					// INVISIBLE rather than GONE keeps the row's layout unchanged when the
					// condition is missing.
					conditionTitleView.setVisibility(View.INVISIBLE);
					conditionIconView.setVisibility(View.INVISIBLE);
				}
			}
		}

		private static class WeekdayViewHolder
				implements WeatherAdapter.WeatherItemHolder
		{
			TextView weekdayView;
			TextView conditionTitleView;
			ImageView conditionIconView;
			TextView dayTemperatureView;
			TextView nightTemperatureView;

			@Override
			public int getLayoutRes()
			{
				return R.layout.list_item_weather_weekday;
			}

			@Override
			public void bindViews(View container)
			{
				weekdayView = (TextView) container.findViewById(R.id.weather_weekday);
				conditionTitleView = (TextView) container.findViewById(R.id.weather_condition_title);
				conditionIconView = (ImageView) container.findViewById(R.id.weather_condition_icon);
				dayTemperatureView = (TextView) container.findViewById(R.id.weather_temperature_day);
				nightTemperatureView = (TextView) container.findViewById(R.id.weather_temperature_night);
			}

			@Override
			public void bindData(Context context, Cursor cursor, WeatherFormatter settings)
			{
				// Compact layout for every row after the first: weekday, condition, and day and
				// night temperatures.
				Weather weather = new Weather(cursor);

				weekdayView.setText(TimeFormatter.weekdayNames[weather.date.weekDay]);
				if (weather.condition != null)
				{
					conditionTitleView.setText(weather.conditionMain);
					conditionIconView.setImageResource(weather.condition.getIconRes());

					conditionTitleView.setVisibility(View.VISIBLE);
					conditionIconView.setVisibility(View.VISIBLE);
				}
				else
				{
					conditionTitleView.setVisibility(View.INVISIBLE);
					conditionIconView.setVisibility(View.INVISIBLE);
				}
				// Both temperatures use the formatter's user-chosen unit.
				dayTemperatureView.setText(settings.formatTemperature(context, weather.dayTemperature));
				nightTemperatureView.setText(settings.formatTemperature(context, weather.nightTemperature));
			}
		}

		/**
		 * newView calls getLayoutRes and bindViews once per inflated row; bindView calls bindData
		 * on every bind with the cursor at that row.
		 */
		private interface WeatherItemHolder
		{
			int getLayoutRes();

			void bindViews(View container);

			void bindData(Context context, Cursor cursor, WeatherFormatter settings);
		}
	}
}
