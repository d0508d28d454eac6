/*
 * Builds one SyncAdapter in onCreate, on the application context with the shared
 * UserAccountManager, and returns its binder from each onBind, so every bind reaches that same
 * adapter.
 */
package com.dravitro.smartalarm.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dravitro.backend.sync.UserAccountManager;

/**
 * Hands the sync framework the binder of the app's SyncAdapter.
 */
public class SyncService extends Service {

    private SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext(), UserAccountManager.getInstance(), true, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
