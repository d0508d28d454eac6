package com.arellomobile.android.push;

import android.content.Context;

/**
 * Stand-in for the Pushwoosh push SDK (this API is not served by any registry): a device without
 * a push service, so registration does nothing.
 */
public class PushManager {

    private static PushManager instance;

    public static void initializePushManager(Context context, String appId, String senderId) {
        instance = new PushManager();
    }

    public static PushManager getInstance(Context context) {
        return instance;
    }

    public void onStartup(Context context) {
    }

    public void registerForPushNotifications() {
    }
}
