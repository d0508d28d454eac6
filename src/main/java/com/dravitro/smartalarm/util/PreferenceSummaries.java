package com.dravitro.smartalarm.util;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

/**
 * Helpers that show a preference's current value as its summary.
 */
public final class PreferenceSummaries {


    /**
     * Displays the preference's current value as the summary.  Depending on the type of preference,
     * it may format this value; see below.
     */
    public static OnPreferenceChangeListener summaryListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference pref, Object objVal) {
            String stringVal = objVal.toString();
            if (pref instanceof ListPreference) {
                // Look up label from preference entries
                ListPreference listPref = (ListPreference) pref;
                int valIndex = listPref.findIndexOfValue(stringVal);
                CharSequence[] entries = listPref.getEntries();
                String label = (entries == null || valIndex < 0) ? null :
                        entries[valIndex].toString().replaceAll("%", "%%");
                pref.setSummary(label);
            } else if (pref instanceof RingtonePreference) {
                // An empty ringtone value leaves the existing summary unchanged.
                if (TextUtils.isEmpty(stringVal)) return true;
                // Look up ringtone title
                Ringtone ringtone = RingtoneManager.getRingtone(pref.getContext(), Uri.parse(stringVal));
                if (ringtone == null) {
                    pref.setSummary(null);
                } else {
                    pref.setSummary(ringtone.getTitle(pref.getContext()));
                }
            } else {
                // For other preferences, show the value as-is.
                pref.setSummary(stringVal);
            }
            // Always accepts the change; this listener only updates the summary.
            return true;
        }
    };

    public static void bindSummary(Preference pref) {
        bindChangeListener(pref, summaryListener);
    }

    public static void bindChangeListener(Preference pref, OnPreferenceChangeListener listener) {
        // Set the preference listener
        pref.setOnPreferenceChangeListener(listener);

        // Run the listener right away with the stored preference value
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
        // Only for preferences stored as strings; getString throws ClassCastException for other
        // types. An unset key reads as "".
        String storedVal = prefs.getString(pref.getKey(), "");
        // The framework does not call the listener for the stored value, so it is called once here
        // to show the initial summary. Its return value is ignored.
        listener.onPreferenceChange(pref, storedVal);
    }
}
