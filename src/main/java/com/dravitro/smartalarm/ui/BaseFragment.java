/*
 * Base preference fragment that sends one analytics app view, keyed by the fragment tag, when it
 * starts. onSaveInstanceState stores a "state_saved" flag and onCreate reads it back, so a
 * recreated fragment does not report the view again.
 */
package com.dravitro.smartalarm.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dravitro.smartalarm.app.AnalyticsTracker;

/**
 * Base preference fragment.
 *
 */
public class BaseFragment extends PreferenceFragment {

    private static final String TAG = BaseFragment.class.getSimpleName();

    /** Fragment's restored status */
    private boolean restored = false;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            restored = bundle.getBoolean("state_saved");
        }
    }

    public void onStart() {
        super.onStart();
        // Example: after a rotation the bundle has state_saved true, so restored is true and no
        // view is sent.
        if (!restored) {
            String tag = getTag();
            AnalyticsTracker.sendAppView(getActivity(), tag);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_saved", true);
    }
}
