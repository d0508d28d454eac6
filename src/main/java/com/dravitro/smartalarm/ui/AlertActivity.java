/*
 * createIntent packs the alarm as a parcelable extra, which onCreate reads to build the
 * AlertFragment. createFinishIntent builds the broadcast that the receiver registered in onCreate
 * answers by finishing, and that receiver stays registered from onCreate to onDestroy.
 */
package com.dravitro.smartalarm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.ui.fragment.AlertFragment;

/**
 * The ringing alarm's screen, shown over the lock screen with the screen turned on. It closes on
 * the finish broadcast that stopping, snoozing or silencing the alarm sends.
 */
public class AlertActivity extends BaseActivity {

    /**
     * Shared by createFinishIntent and the receiver's filter, so the two must stay equal.
     */
    private static final String ACTION_FINISH = "com.dravitro.smartalarm.googleplay.free.action.ALERT_FINISH";

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public static Intent createIntent(Context context, Alarm alarm) {
        return new Intent(context, AlertActivity.class).putExtra("alarm", alarm);
    }

    public static Intent createFinishIntent() {
        return new Intent(ACTION_FINISH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // After recreation the fragment manager restores the fragment tagged alert, so adding it
        // again would stack a second one.
        if (savedInstanceState == null) {
            Alarm alarm = getIntent().getParcelableExtra("alarm");
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, AlertFragment.newInstance(alarm), "alert").commit();
        }
        // Registered on every creation, rotation included, and paired with unregisterReceiver in
        // onDestroy.
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onHostRefresh() {
    }
}
