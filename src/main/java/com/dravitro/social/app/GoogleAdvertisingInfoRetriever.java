/*
 * Gathers Google Play services identifiers for the app into one GoogleAdvertisingInfo object: a
 * registration id for the given sender id, then the advertising id and limit-ad-tracking flag.
 * These calls block and may throw. Each of the three caught exception types is logged, and the
 * partly filled object is still returned.
 */
package com.dravitro.social.app;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.c.a_2;
import com.google.android.gms.common.b_2;
import com.dravitro.social.model.GoogleAdvertisingInfo;

import java.io.IOException;

public class GoogleAdvertisingInfoRetriever {

    private final Context context;
    private final String senderId;

    public GoogleAdvertisingInfoRetriever(Context context, String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    public GoogleAdvertisingInfo retrieve() {
        GoogleAdvertisingInfo googleAdvertisingInfo = new GoogleAdvertisingInfo();

        try {
            // Registration id for the sender id
            googleAdvertisingInfo.registrationId = a_2.a(context).a(senderId);

            // Advertising id and limit-ad-tracking flag
            com.google.android.gms.a.a.a_2.a_3 advertisingIdInfo = com.google.android.gms.a.a.a_2.b(context);
            googleAdvertisingInfo.advertisingId = advertisingIdInfo.a();
            googleAdvertisingInfo.limitAdTrackingEnabled = advertisingIdInfo.b();
        }
        catch (IOException e) {
            Log.e(null, null, e);
        }
        catch (com.google.android.gms.common.a_2 e) {
            Log.e(null, null, e);
        }
        catch (b_2 e) {
            Log.e(null, null, e);
        }

        // Never null: if a step throws, fields assigned before it are kept and the rest keep
        // whatever the new object held.
        return googleAdvertisingInfo;
    }
}
