/*
 * Shows the app's settings screen and offers static readers for two of its stored values. The
 * preferences come from an XML resource in onCreate, and onCreateView then wires a test button,
 * click handlers, summaries and an optional native ad onto the inflated layout. Clicks that need
 * another screen go to a SettingsListener, which is set only when the host activity implements it
 * and is cleared on detach, so every call through it is null-checked. Between onResume and onPause
 * the fragment listens to the default shared preferences and reports changes to the snooze
 * duration and wake-up window to analytics.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.banners.ui.widget.AdContainer;
import com.dravitro.banners.ui.widget.NativeAdViewWrapper;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.smartalarm.app.AdsManager;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.ActivityHost;
import com.dravitro.smartalarm.ui.BaseFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.util.PreferenceSummaries;

public class SettingsFragment extends BaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener, AdContainer.AdDataListener {

    /**
     * Host activity as a SettingsListener; null before attach, after detach, or when the activity
     * does not implement the interface.
     */
    private SettingsListener listener;

    /**
     * Reads the snooze duration from the default shared preferences, where it is stored as a
     * string. A missing key and a stored "0" both yield 10, so "5" gives 5 while an absent value
     * gives 10; a non-numeric string makes Integer.valueOf throw NumberFormatException.
     */
    public static int getSnoozeDuration(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String value = prefs.getString("pref_snooze_duration", "0");
        int duration = Integer.valueOf(value);
        if (duration == 0) {
            duration = 10;
        }
        return duration;
    }

    /**
     * Wake-up window with 10 as the fallback, used when the stored value is missing or "0".
     */
    public static int getWakeUpWindow(Context c) {
        return getWakeUpWindowOrDefault(c, 10);
    }

    /**
     * Parses the stored wake-up window string and replaces zero with defaultValue, including the
     * "0" default for a missing key; a stored "30" returns 30, and nothing stored returns
     * defaultValue.
     */
    public static int getWakeUpWindowOrDefault(Context c, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String value = prefs.getString("pref_wake_up_window", "0");
        int window = Integer.valueOf(value);
        if (window == 0) {
            window = defaultValue;
        }
        return window;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only an activity that implements SettingsListener receives the volume, test and refresh
        // callbacks; with any other activity, listener stays null and those clicks do nothing
        // beyond analytics.
        if (activity instanceof SettingsListener) {
            listener = (SettingsListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the preference hierarchy that onCreateView's findPreference lookups depend on, so
        // it has to happen first.
        addPreferencesFromResource(R.xml.prefs_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        if (view != null) {

            // The test button and the alarm volume preference are used without a null check, so
            // the layout and the preference XML must contain them; the weather units and restore
            // purchase entries are optional.
            final Button testButton = (Button) view.findViewById(R.id.action_test);
            testButton.setOnClickListener(this);

            final Preference preference = findPreference("pref_alarm_volume");
            preference.setOnPreferenceClickListener(this);

            // now update the summary for several preferences
            PreferenceSummaries.bindSummary(findPreference("pref_snooze_duration"));
            PreferenceSummaries.bindSummary(findPreference("pref_wake_up_window"));

            final Preference unitsPreference = findPreference("pref_weather_units");
            if (unitsPreference != null) {
                PreferenceSummaries.bindSummary(unitsPreference);
            }

            final Preference restorePreference = findPreference("pref_restore_purchase");
            if (restorePreference != null) {
                restorePreference.setOnPreferenceClickListener(this);
            }

            // set up native ad if view exists
            NativeAdViewWrapper adViewWrapper = (NativeAdViewWrapper) view.findViewById(R.id.ad_native_view);
            // The native ad slot is optional in the layout; passing this as its close listener
            // routes the ad's close click to onHostRefresh below.
            if (adViewWrapper != null) {
                adViewWrapper.setCloseClickListener(this);
                AdsManager.from(getActivity()).showNativeAd(adViewWrapper, "com.plussports.sleeptracker.ads.settings");
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // update the action bar
        final Activity activity = getActivity();
        // Setting up the action bar needs the host, so a missing activity at this point is treated
        // as a lifecycle error rather than skipped.
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }

        // Only a HomeActivity host gets the up arrow, the drawer indicator, a hidden options menu
        // and the settings title.
        if (activity instanceof HomeActivity) {
            final ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.setDrawerIndicatorEnabled(true);
            homeActivity.setOptionsMenuVisible(false);
            homeActivity.setActionBarTitle(getString(R.string.menu_settings));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        if (activity != null) {
            // Tying registration to onResume and onPause reports changes only while the screen is
            // active and keeps the listener from outliving the paused fragment.
            PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final Activity activity = getActivity();
        if (activity != null) {
            PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps button and preference clicks from calling into a detached
        // activity.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_test:
                if (listener != null) {
                    listener.openTestScreen();
                }
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each change sends a ui_action event whose label embeds the new stored value, such as
        // snooze_duration_5, followed by a CRM event with a fixed code and no parameters; other
        // keys are ignored.
        if ("pref_snooze_duration".equals(key)) {
            String snoozeDuration = sharedPreferences.getString("pref_snooze_duration", "0");
            AnalyticsTracker.sendEvent(getActivity(), "ui_action", "select", "snooze_duration_" + snoozeDuration);
            AnalyticsTracker.sendCrmEvent(getActivity(), 315, new CrmTrackParam[0]);
        } else if ("pref_wake_up_window".equals(key)) {
            String wakeUpWindow = sharedPreferences.getString("pref_wake_up_window", "0");
            AnalyticsTracker.sendEvent(getActivity(), "ui_action", "select", "wake_up_window_" + wakeUpWindow);
            AnalyticsTracker.sendCrmEvent(getActivity(), 314, new CrmTrackParam[0]);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true only for the two keys handled here, telling the preference framework the
        // click was consumed; any other preference gets false.
        boolean result = false;
        if ("pref_alarm_volume".equals(preference.getKey())) {
            if (listener != null) {
                listener.openVolumeSettings();
            }
            // The analytics event is sent even when no listener is present to open the volume
            // screen.
            AnalyticsTracker.sendEvent(getActivity(), "setting", "volume", null);
            result = true;
        } else if ("pref_restore_purchase".equals(preference.getKey())) {
            // Restoring purchases requests a sync that fetches the backend setting; nothing here
            // waits for its result.
            UserAccountManager.getInstance().requestSync(new SyncAdapter.SyncRequestBuilder()
                    .enableFetchBackendSetting()
                    .build());
            AnalyticsTracker.sendEvent(getActivity(), "setting", "restore_purchases", null);
            result = true;
        }

        return result;
    }

    @Override
    public void onHostRefresh() {
        // native ad close clicked
        if (listener != null) {
            listener.onHostRefresh();
        }
    }

    /**
     * Callbacks the host activity implements to open the volume and test screens; through
     * ActivityHost it also provides the onHostRefresh that receives the native ad close.
     */
    public interface SettingsListener extends ActivityHost {

        void openVolumeSettings();

        void openTestScreen();
    }
}
