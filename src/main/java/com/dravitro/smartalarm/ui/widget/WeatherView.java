/*
 * Shows the current temperature and a condition icon read from the weather content provider,
 * staying invisible until a row has loaded. While attached, enabled and outside edit mode, it
 * watches the weather preferences and the weather URI, and each trigger runs an asynchronous query
 * whose first row becomes the shown Weather. When refreshInterval is positive it also asks
 * LocationFinder for a location, requests a weather sync for it, and repeats that request every
 * refreshInterval milliseconds. Detaching removes the observers and cancels location requests and
 * any query not yet started.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.smartalarm.ResourceIds;
import com.dravitro.smartalarm.constants.ForecastMode;
import com.dravitro.smartalarm.constants.SimpleLocation;
import com.dravitro.smartalarm.constants.WeatherFormatter;
import com.dravitro.smartalarm.provider.domain.Weather;
import com.dravitro.smartalarm.provider.query.WeatherContract;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.util.LocationFinder;

/**
 * TextView that automatically updates using the {@link com.dravitro.smartalarm.provider.domain.Weather} table.
 * Can update itself based on location.
 */
public class WeatherView extends TextView implements WeatherFormatter.WeatherConfigListener,
        LocationFinder.LocationCallback {
    /**
     * Left null when registration is skipped, which also makes queryWeather do nothing.
     */
    private WeatherQueryHandler queryHandler;
    /**
     * Rebuilt from the default shared preferences on every completed query; null until the first
     * one, which keeps the view invisible.
     */
    private WeatherFormatter formatter;
    private LocationFinder locationTracker;
    private ContentObserver weatherObserver;
    private WeatherFormatter.WeatherPreferenceListener preferenceWatcher;

    private Weather weather;
    /**
     * Prevents double registration when onAttachedToWindow repeats, and turns callbacks arriving
     * after detach into no-ops.
     */
    private boolean attached;
    /**
     * Milliseconds between location requests; zero or less turns location tracking and sync
     * requests off.
     */
    private int refreshInterval = 0;

    //================================================================================
    // Constructors
    //================================================================================

    public WeatherView(Context context) {
        this(context, null);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    //================================================================================
    // Overrides
    //================================================================================

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
            registerListeners();
        }
        // Runs on every attach so the view shows the last loaded weather, or stays invisible if
        // none has loaded.
        updateView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            attached = false;
            unregisterListeners();
        }
    }

    //================================================================================
    // Internal methods
    //================================================================================

    /**
     * Performs class attribute initialization based on the given resource set.
     *
     * @param context currently active context.
     * @param attrs   resource set to parse from.
     */
    private void readAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a =
                context.obtainStyledAttributes(attrs, ResourceIds.Styleables.WeatherView);

        if (a != null) {
            // Example: an attribute of 900 gives 900000 ms, and the default 3600 gives 3600000;
            // values above 2147483 seconds overflow the int product to a negative number, which
            // disables tracking.
            try {
                // read values in seconds and convert them to milliseconds
                refreshInterval = a.getInteger(0, 3600) * 1000;
            } finally {
                a.recycle();
            }
        }
    }

    private void registerListeners() {
        // Disabled views and layout editor previews register nothing, so updateView keeps them
        // invisible.
        if (!isInEditMode() && isEnabled()) {
            Context context = getContext();
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                preferenceWatcher = new WeatherFormatter.WeatherPreferenceListener();
                preferenceWatcher.register(prefs, this);

                weatherObserver = new WeatherObserver();
                // With notifyForDescendants set to true, changes to any URI under the weather
                // content URI also trigger a new query.
                context.getContentResolver().registerContentObserver(WeatherContract.CONTENT_URI,
                        true, weatherObserver);

                if (refreshInterval > 0) {
                    // The first location request; each found location schedules the next one
                    // through refreshRunnable.
                    locationTracker = new LocationFinder(context, this);
                    locationTracker.requestLocation();
                }

                // The stored weather is queried now, and again after a content change or a weather
                // config change.
                queryHandler = new WeatherQueryHandler(context.getContentResolver());
                queryWeather();
            }
        }
    }

    private void unregisterListeners() {
        if (!isInEditMode() && isEnabled()) {
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().unregisterContentObserver(weatherObserver);
                if (preferenceWatcher != null) {
                    SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    preferenceWatcher.unregister(prefs);
                }
            }

            if (locationTracker != null) {
                locationTracker.cancelRequests();
            }

            if (queryHandler != null) {
                // Token 0 matches the one passed to startQuery, so a weather query that has not
                // yet started is dropped.
                queryHandler.cancelOperation(0);
            }
        }
    }

    private void queryWeather() {
        if (attached && queryHandler != null) {
            queryHandler.startWeatherQuery();
        }
    }

    private void updateView() {
        Context context = getContext();
        if (attached && context != null) {
            // INVISIBLE rather than GONE, so the view keeps its layout space while no data is
            // loaded.
            if (formatter == null || weather == null) {
                setVisibility(INVISIBLE);
            } else {
                // The icon goes in the top compound drawable slot; resource 0 clears it when the
                // row has no condition.
                setCompoundDrawablesWithIntrinsicBounds(0,
                        weather.condition == null ? 0 : weather.condition.getIconRes(), 0, 0);
                setText(formatter.formatTemperature(context, weather.dayTemperature));
                setVisibility(VISIBLE);
            }
        }
    }

    //================================================================================
    // Asynchronous components
    //================================================================================

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is not removed in unregisterListeners, so this check makes a pending
            // run after detach a no-op and ends the refresh chain.
            if (attached) {
                locationTracker.requestLocation();
            }
        }
    };

    @Override
    public void onLocationFound(final Location location) {
        // A null location or a detached view skips the sync but still reschedules, so while
        // attached a failed lookup is retried after refreshInterval.
        if (attached && location != null) {
            final SimpleLocation simpleLocation = new SimpleLocation(location);
            // Only a sync is requested here; no query runs, and changes under the weather URI
            // reach the view through WeatherObserver.
            UserAccountManager.getInstance().requestSync(
                    new SyncAdapter.SyncRequestBuilder()
                            .enableWeather(simpleLocation)
                            .build()
            );
        }
        if (refreshInterval > 0) {
            postDelayed(refreshRunnable, refreshInterval);
        }
    }

    @Override
    public void onWeatherConfigChanged() {
        // The completed query builds a fresh WeatherFormatter, so changed weather preferences take
        // effect when it returns.
        queryWeather();
    }

    private class WeatherObserver extends ContentObserver {
        public WeatherObserver() {
            // The Handler is created on the thread that attaches the view, so onChange runs on the
            // UI thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            queryWeather();
        }
    }

    private class WeatherQueryHandler extends AsyncQueryHandler {
        public WeatherQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Initiate a query for the weather information to load into this view.
         */
        public void startWeatherQuery() {
            // Example: at 01:00 the start time becomes 22:00 of the previous day.
            Time now = new Time();
            now.setToNow();

            // Start the search from 3 hours back
            now.set(now.toMillis(false) - DateUtils.HOUR_IN_MILLIS * 3);
            // make sure that the time is in normalized form before converting to millis
            now.normalize(false);
            // Results are sorted by weather.date ascending, so the row onQueryComplete reads is
            // the earliest one this URI returns.
            final Uri uri = WeatherContract.buildTypeDateUri(ForecastMode.CURRENT, now.toMillis(false));

            // Kick the query
            startQuery(0, null, uri, WeatherContract.PROJECTION, null, null, "weather.date ASC");
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            try {
                // A null or empty result leaves the previous weather and formatter, and so the
                // displayed text, unchanged.
                if (cursor != null && cursor.moveToFirst()) {
                    Context context = getContext();
                    if (context != null) {
                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(context);
                        formatter = new WeatherFormatter(prefs);
                        weather = new Weather(cursor);
                        updateView();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
