/*
 * Shows how long the trial has left and offers an upgrade purchase. Trial expiry and the upgrade
 * product id come from a BackendUserConfigProvider, built on the default shared preferences in
 * onActivityCreated and started and stopped with the fragment. If the trial is unexpired at start,
 * a time broadcast receiver refreshes the countdown, and config changes refresh it too. The
 * upgrade button either starts a purchase through the host's TrialInfoListener or, when no product
 * id is known, shows a message and requests a sync that fetches backend settings.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.BackendUserConfigProvider;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.backend.util.TimeUtils;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.util.TimeLeftFormatter;

@Deprecated
public class TrialInfoFragment extends BaseAlarmFragment
        implements View.OnClickListener, BackendUserConfigProvider.BackendUserConfigListener {

    private BroadcastReceiver timeTickReceiver;
    private TextView trialDurationText;
    /**
     * Stays null when the host does not implement TrialInfoListener; button taps are then ignored.
     */
    private TrialInfoListener listener = null;
    /**
     * Created in onActivityCreated, which runs before onStart, so onStart, onStop and every expiry
     * read can use it.
     */
    private BackendUserConfigProvider userConfigProvider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TrialInfoListener) {
            this.listener = (TrialInfoListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trial_info, container, false);
        View purchaseButton = view.findViewById(R.id.upgrade_button);
        purchaseButton.setOnClickListener(this);

        trialDurationText = (TextView) view.findViewById(R.id.trial_duration_text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userConfigProvider = new BackendUserConfigProvider(preferences, this);

        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.setDrawerIndicatorEnabled(true);
            homeActivity.setOptionsMenuVisible(false);
            homeActivity.setTitle(R.string.trial_full_version_preview_title);
        }
    }

    @Override
    public void onDetach() {
        this.listener = null;

        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        userConfigProvider.onActivityStarted();
        // The receiver is registered only if the trial is still running at start; if it expires
        // while shown, the next broadcast hides the text.
        if (!isTrialExpired()) {
            this.timeTickReceiver = new TimeTickReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // ACTION_TIME_TICK arrives once a minute and only to receivers registered at runtime;
            // the other two actions cover clock and time zone changes that shift the time left.
            getActivity().registerReceiver(timeTickReceiver, filter);
            // Fills in the text at once instead of waiting up to a minute for the first tick.
            updateTrialText();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        userConfigProvider.onActivityStopped();
        // The null check skips unregistering when onStart registered nothing, and clearing the
        // field prevents a second unregister.
        if (timeTickReceiver != null) {
            getActivity().unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upgrade_button: {
                if (this.listener != null) {
                    String marketId = getUpgradeMarketId2();
                    // An empty or null id means the config holds no upgrade product, so a sync
                    // that fetches backend settings is requested instead of a purchase.
                    if (!TextUtils.isEmpty(marketId)) {
                        listener.startPurchase(marketId);

                        // The event label tells a purchase after expiry apart from one made during
                        // the trial.
                        AnalyticsTracker.sendEvent(getActivity(), "ui_action", "press_button",
                                isTrialExpired() ? "upgrade_purchase" : "trial_info_purchase");
                    } else {
                        listener.showMessage(R.string.no_purchase_data);
                        SyncAdapter.SyncRequestBuilder syncRequest = new SyncAdapter.SyncRequestBuilder()
                                .enableFetchBackendSetting();
                        UserAccountManager.getInstance().requestSync(syncRequest.build());
                    }
                }
                break;
            }
            default: {
                // Only the upgrade button registers this listener; any other view id throws.
                throw new IllegalArgumentException("Undefined button with id 0x" + Integer.toHexString(v.getId()));
            }
        }
    }

    @Override
    public void onBackendUserConfigChanged(BackendUserConfig userConfig) {
        updateTrialText();
    }

    /**
     * Skips work when the view has not been created; once the expiration time is before now, the
     * text is hidden.
     */
    private void updateTrialText() {
        if (trialDurationText != null) {
            Time expirationTime = getExpirationTime();
            trialDurationText.setText(TimeLeftFormatter.getTimeLeftText(getActivity(), expirationTime));
            trialDurationText.setVisibility(isTrialExpired() ? View.GONE : View.VISIBLE);
        }
    }

    private boolean isTrialExpired() {
        return getExpirationTime().before(TimeUtils.now());
    }

    private Time getExpirationTime() {
        return userConfigProvider.getUserConfig().getTrialPeriod().getExpirationDate();
    }

    public String getUpgradeMarketId2() {
        return userConfigProvider.getUserConfig().getMainMenuMarketProducts().getUpgradeMarketId();
    }

    public interface TrialInfoListener {
        void showMessage(int messageId);
        void startPurchase(String marketId);
    }

    private final class TimeTickReceiver extends BroadcastReceiver {

        /**
         * A Handler built without arguments binds to the looper of the thread that creates the
         * receiver, here onStart on the main thread, so updateTrialText touches the view there.
         */
        private final Handler handler = new Handler();

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTrialText();
                }
            });
        }
    }
}
