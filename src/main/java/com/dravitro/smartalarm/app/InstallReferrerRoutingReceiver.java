/*
 * Fans the install-referrer broadcast out to three receivers and then requests a sync. A null
 * intent or any other action is dropped. Each receiver is a fresh instance whose onReceive is
 * called directly, in array order, on this thread with the same context and intent, so an
 * exception from one skips the later ones and the sync.
 */
package com.dravitro.smartalarm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.mobileapptracker.Tracker;
import com.referrer.ReferrerReceiver;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.smartalarm.sync.SyncAdapter;

/**
 * 
 * Just passing install referrer to other receivers. 
 * 
 */
public class InstallReferrerRoutingReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = InstallReferrerRoutingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive(" + (intent == null ? "null" : intent.toUri(0)) + ")");
        
        if (intent == null || isNotInstallReferrerAction(intent.getAction()))
        {
        	Log.v(TAG, "Unknown intent, bail.");
        	
        	return;
        }
        
        // The instances are built on each broadcast and discarded after the loop.
        BroadcastReceiver[] receivers = new BroadcastReceiver[] {
    		new Tracker()
    		, new com.google.android.gms.analytics.a_2()
    		, new ReferrerReceiver()
        };
        
        for (BroadcastReceiver receiver : receivers)
        {
        	receiver.onReceive(context, intent);
        }
        
        // Runs only after all three receivers have returned.
        UserAccountManager.getInstance().requestSync(new SyncAdapter.SyncRequestBuilder()
        	.enableSyncTrophit()
        	.build());
    }
    
    public static boolean isNotInstallReferrerAction(String command) {
        // A null command also counts as not matching, because equals(null) is false.
        return !"com.android.vending.INSTALL_REFERRER".equals(command);
    }
}
