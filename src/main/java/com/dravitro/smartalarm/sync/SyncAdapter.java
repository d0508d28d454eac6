/*
 * Receives sync requests from the platform and runs each sync helper in a fixed order on the
 * adapter's worker thread. Request extras are decoded once into SyncParams, and every helper reads
 * the same flags to decide whether it has work. SyncRequestBuilder produces matching extras,
 * always marked as manual. The shared SyncResult collects the error counts that the helpers
 * report.
 */
package com.dravitro.smartalarm.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.smartalarm.constants.SimpleLocation;
import com.dravitro.smartalarm.util.NetworkUtils;

/**
 * Define a sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = SyncAdapter.class.getSimpleName();

    /**
     * Immutable snapshot of the request flags that every helper checks; missing extras default to
     * false, or null for the deep link.
     */
    public static class SyncParams {
        final boolean enableSleepRecord;
        final boolean enableFetchBackendSetting;
        final boolean upload;

        final boolean initialize;
        final boolean force;

        final boolean enableWeather;
        final SimpleLocation settings;
        final boolean syncTrophit;
        final boolean deepLinkEnabled;
        final String deepLinkUri;

        SyncParams(Bundle bundle) {
            upload = bundle.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
            initialize = bundle.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
            // The platform's manual-sync extra is exposed as force, which most helpers require
            // before doing any work.
            force = bundle.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
            enableWeather = bundle.getBoolean(SYNC_ENABLE_WEATHER, false);
            syncTrophit = bundle.getBoolean(SYNC_TROPHIT, false);
            deepLinkEnabled = bundle.getBoolean(SYNC_DEEP_LINK_ENABLE, false);
            deepLinkUri = bundle.getString(SYNC_DEEP_LINK_URI);
            enableSleepRecord = bundle.getBoolean(SYNC_ENABLE_SLEEP_RECORD, false);
            enableFetchBackendSetting = bundle.getBoolean(SYNC_ENABLE_FETCH_BACKEND_SETTING, false);
            settings = SimpleLocation.fromBundle(bundle);
        }

    }

    private static final String SYNC_ENABLE_WEATHER = "enable_weather";
    private static final String SYNC_TROPHIT = "sync_trophit";

    private static final String SYNC_DEEP_LINK_ENABLE = "deep_link_enable";
    private static final String SYNC_DEEP_LINK_URI = "deep_link_uri";
    private static final String SYNC_ENABLE_SLEEP_RECORD = "enable_sleep_record";
    private static final String SYNC_ENABLE_FETCH_BACKEND_SETTING = "enable_fetch_backend_setting";

    private final UserAccountManager userAccountManager;

    public SyncAdapter(Context context, UserAccountManager userAccountManager,
                       boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        this.userAccountManager = userAccountManager;
    }

    /**
     * Nothing runs while the device is offline. The helpers run in a fixed order: purchases,
     * account, sleep records, the general sync, music, music bundles and the deep link. The
     * helpers in this document catch their own errors, so a failure in one does not stop the ones
     * after it.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Logs the literal word empty for requests without extras, so the log line always shows
        // what was requested.
        String values = "empty";
        if (extras.keySet().size() > 0) {
            values = extras.toString();
        }
        Log.i(TAG, "onPerformSync(" + account + ", " + authority + ", " + values + ")");

        Context context = getContext();
        if (!NetworkUtils.isConnected(context)) {
            Log.i(TAG, "Offline, bail.");
            return;
        }

        SyncParams params = new SyncParams(extras);

        PurchaseSyncHelper purchaseSyncHelper = new PurchaseSyncHelper(context);
        MusicBundleSyncHelper musicBundleSyncHelper = new MusicBundleSyncHelper(context);

        purchaseSyncHelper.syncPurchases(params, syncResult);
        AccountSyncHelper.performSync(context, userAccountManager, params, syncResult);
        SleepRecordSync.performSync(context, params, syncResult);
        SyncHelper.performSync(context, params, syncResult);
        SyncMusicHelper.syncMusic(context, params, syncResult);
        musicBundleSyncHelper.syncMusicBundles(params, syncResult);
        DeepLinkSyncHelper.performDeepLinkSync(userAccountManager, params, syncResult);

        // Called last and without the SyncResult, so it cannot record errors there.
        SleepModeAlarmSync.syncSleepModeAlarms(context, params);
    }

    /**
     * Builds the extras bundle for a sync request; chained calls add flags to one shared bundle.
     */
    public static class SyncRequestBuilder {
        private final Bundle bundle = new Bundle();

        public SyncRequestBuilder enableFetchBackendSetting() {
            bundle.putBoolean(SYNC_ENABLE_FETCH_BACKEND_SETTING, true);
            return this;
        }

        public SyncRequestBuilder enableSleepRecord() {
            bundle.putBoolean(SYNC_ENABLE_SLEEP_RECORD, true);
            return this;
        }

        public SyncRequestBuilder enableWeather(SimpleLocation locationSettings) {
            bundle.putBoolean(SYNC_ENABLE_WEATHER, true);
            locationSettings.saveToBundle(bundle);
            return this;
        }

        /**
         * Also sets the backend-setting flag, so a Trophit sync request also passes the helpers
         * that check that flag.
         */
        public SyncRequestBuilder enableSyncTrophit() {
            bundle.putBoolean(SYNC_ENABLE_FETCH_BACKEND_SETTING, true);
            bundle.putBoolean(SYNC_TROPHIT, true);
            return this;
        }

        /**
         * Stores the link as a string because the extras carry it under the deep-link key, where
         * DeepLinkSyncHelper parses it back.
         */
        public SyncRequestBuilder enableDeepLink(Uri deepLinkUri) {
            bundle.putBoolean(SYNC_DEEP_LINK_ENABLE, true);
            bundle.putString(SYNC_DEEP_LINK_URI, deepLinkUri.toString());
            return this;
        }

        /**
         * Every built request is marked manual, which sets force=true in SyncParams and passes the
         * force checks in the helpers.
         */
        public Bundle build() {
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            return bundle;
        }

    }
}
