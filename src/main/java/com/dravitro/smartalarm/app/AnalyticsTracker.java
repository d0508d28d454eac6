package com.dravitro.smartalarm.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.CrmManager;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.library.inappbilling.google.Purchase;
import com.dravitro.library.inappbilling.google.SkuDetails;

/**
 * App analytics. CRM events are queued through the CrmManager. The screen views, events and
 * sessions meant for the analytics service go to the log, as that service is not part of this
 * build.
 */
public class AnalyticsTracker {
    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    /**
     * Neither argument is kept: the session calls go to the log, and sendCrmEvent queues CRM
     * events through the account manager's CrmManager.
     */
    public AnalyticsTracker(Activity activity, CrmManager crmManager) {
    }

    public static void sendCrmEvent(Context context, int eventId, CrmTrackParam... params) {
        UserAccountManager.getInstance().getCrmManager().trackEvent(eventId, null, params);
    }

    public static void sendEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label);
    }

    public static void sendAppView(Context context, String screen) {
        Log.i(TAG, "view " + screen);
    }

    public static void sendButtonPress(Context context, String button) {
        sendEvent(context, "button", "press", button);
    }

    public static void sendPurchaseSuccessful(Context context, Purchase purchase, SkuDetails skuDetails) {
        sendEvent(context, "purchase", purchase.getSku(), skuDetails.getPrice());
    }

    public static void sendMusicTrackWakeUpChanged(Context context, String track) {
        sendEvent(context, "music", "wake_up_changed", track);
    }

    public static void sendMusicTrackChillOutChanged(Context context, String track) {
        sendEvent(context, "music", "chill_out_changed", track);
    }

    public static void sendMusicTrackPreviewListened(Context context, String track) {
        sendEvent(context, "music", "preview", track);
    }

    public static void sendMusicBundleViewed(Context context, String bundle) {
        sendEvent(context, "music", "bundle_viewed", bundle);
    }

    public void measureSession(Activity activity) {
        Log.i(TAG, "session resumed " + activity.getClass().getSimpleName());
    }

    public void recordSessionStart(Activity activity) {
        Log.i(TAG, "session started " + activity.getClass().getSimpleName());
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "session paused " + activity.getClass().getSimpleName());
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "session stopped " + activity.getClass().getSimpleName());
    }
}
