package com.dravitro.smartalarm.sync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.CrmManager;
import com.dravitro.smartalarm.app.SmartAlarmApplication;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.social.SsoManager;
import com.dravitro.standin.StandInServer;
import com.dravitro.standin.StoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.provider.domain.MusicBundle;
import com.dravitro.smartalarm.provider.query.MusicTracks;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test support: the stand-in server, a sync run as the framework runs it, and a fresh backend for
 * the next test of the class.
 */
public final class SyncSupport {

    /**
     * Robolectric's framework clock starts at 0, while the app's own code reads the real clock; a
     * device has one clock, so the framework clock is set to the real time.
     */
    public static void realClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    public static StandInServer server(Context context) throws Exception {
        realClock();
        StandInServer server = StandInServer.start(Uri.parse(context.getString(R.string.crm_endpoint)).getPort());
        server.reset();
        return server;
    }

    /**
     * Binds SyncService and starts a sync through its binder, as the system's sync manager does.
     * The adapter runs it on its own thread while this (main) thread keeps the main looper going.
     */
    public static SyncResult sync(Bundle extras) throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        final AtomicReference<SyncResult> result = new AtomicReference<>();
        // The adapter takes start requests only from the system's sync manager.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result.set(syncResult);
            }
        }, SmartAlarmApplication.AUTHORITY, UserAccountManager.getInstance().getUserAccount().account, extras);
        ShadowBinder.reset();
        long deadline = System.currentTimeMillis() + 60_000;
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            if (System.currentTimeMillis() > deadline) {
                fail("sync did not finish");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    /**
     * Puts the store stand-in on the device as the store app's billing service.
     */
    public static void installStore(Application app) {
        ComponentName store = new ComponentName("com.android.vending", StoreBillingService.class.getName());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store,
                Robolectric.setupService(StoreBillingService.class).onBind(bind));
        StoreBillingService.clearPurchases();
    }

    public static Bundle backendSync() {
        return new SyncAdapter.SyncRequestBuilder().enableFetchBackendSetting().build();
    }

    /**
     * The backend is built once per process; forgetting it lets the next test's application build
     * its own.
     */
    public static void resetBackend() throws Exception {
        for (Object[] field : new Object[][]{{CrmManager.class, "singleton"}, {SsoManager.class, "singleton"},
                {UserAccountManager.class, "INSTANCE"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Marks a bundle for download, as the store screen does, and runs the sync that fetches its files. */
    public static void download(ContentResolver resolver, MusicBundle bundle) throws Exception {
        ContentValues downloading = new ContentValues();
        downloading.put("music_tracks_state", DownloadState.DOWNLOADING.ordinal());
        resolver.update(bundle.getUri(), downloading, null, null);
        ContentValues tracksDownloading = new ContentValues();
        tracksDownloading.put("source_state", DownloadState.DOWNLOADING.ordinal());
        resolver.update(MusicTracks.uriForBundleId(bundle.bundleId), tracksDownloading, null, null);
        sync(backendSync());
    }

    /** How many syncs the app has asked the framework for. */
    public static int syncRequests() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                UserAccountManager.getInstance().getUserAccount().account, SmartAlarmApplication.AUTHORITY);
        return status == null ? 0 : status.syncRequests;
    }
}
