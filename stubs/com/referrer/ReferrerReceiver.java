package com.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for an unidentified SDK's install-referrer receiver (not served): takes the referrer broadcast and does nothing with it.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
