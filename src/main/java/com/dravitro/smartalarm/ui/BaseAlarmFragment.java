package com.dravitro.smartalarm.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.dravitro.backend.ui.CrmAnalyticsIgnorable;
import com.dravitro.smartalarm.app.AnalyticsTracker;

/**
 * Base fragment for alarm.
 *
 */
public class BaseAlarmFragment extends Fragment {

    /** {@link Fragment}'s restored status */
    private boolean restored = false;

    /**
     * restored is true only when the fragment is recreated from state it saved itself. This keeps
     * each fresh show reported once, not again after recreation.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            restored = bundle.getBoolean("state_saved");
        }
    }

    public void onStart() {
        super.onStart();
        if (!restored) {
            // Fragments implementing CrmAnalyticsIgnorable are never reported. The fragment tag is
            // sent as the view name.
            if (!CrmAnalyticsIgnorable.class.isInstance(this)) {
                String tag = getTag();
                AnalyticsTracker.sendAppView(getActivity(), tag);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_saved", true);
    }

    /**
     * Handle back pressed event.
     *
     * @return true if event was consumed, false otherwise
     */
    public boolean handleBack() {
        // By default back is not consumed. Subclasses override this to intercept it.
        return false;
    }

    /**
     * @return true if fragment is added to its parent activity.
     */
    protected final boolean isActive() {
        // True only while attached, not detached, and the activity exists and is not finishing.
        Activity activity = getActivity();
        return (activity != null) && !activity.isFinishing()
                && isAdded() && !isDetached();
    }

}
