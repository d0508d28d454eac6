package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the MobileAppTracking SDK's install-referrer receiver (not served): takes the referrer broadcast and does nothing with it.
 */
public class Tracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
