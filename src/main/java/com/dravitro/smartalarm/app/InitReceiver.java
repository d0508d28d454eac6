/*
 * Takes boot, time, timezone and locale broadcasts and forwards them to InitService while holding
 * a wake lock, which InitService releases with completeWakefulIntent. Before forwarding, a boot
 * also starts RecordService's reload intent, and a locale change requests a sync that fetches
 * backend settings. Any other action is dropped without a wake lock.
 */
package com.dravitro.smartalarm.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.smartalarm.sync.SyncAdapter;

public class InitReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = InitReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i(TAG, "onReceive(" + intent.toUri(0) + ")");
        
        String action = intent.getAction();
        
        if (isUnknownAction(action))
        {
        	Log.v(TAG, "Unknown intent, bail.");
        	
        	return;
        }
        
        // The boot and locale steps both fall through to the forward below, so InitService sees
        // these intents too.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action))
        {
        	context.startService(RecordService.getReloadIntent(context));
        }
        
        if (Intent.ACTION_LOCALE_CHANGED.equals(action))
    	{
        	UserAccountManager.getInstance().requestSync(new SyncAdapter.SyncRequestBuilder()
        		.enableFetchBackendSetting()
        		.build());
    	}
        
        // forward intent
        startWakefulService(context
        		, intent.setComponent(InitService.createComponentName(context)));
    }
    
    /**
     * A null action counts as unknown, because equals(null) is false for each constant;
     * InitService applies the same test.
     */
    public static boolean isUnknownAction(String action) {
        return !Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_TIME_CHANGED.equals(action)
                && !Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                && !Intent.ACTION_LOCALE_CHANGED.equals(action);
    }
}
