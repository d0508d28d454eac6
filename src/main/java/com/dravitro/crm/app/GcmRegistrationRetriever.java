/*
 * Fetches a registration id for the given sender id and caches it in this instance, so later calls
 * reuse it until a refresh is forced.
 */
package com.dravitro.crm.app;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.c.a_2;

import java.io.IOException;

public class GcmRegistrationRetriever {

    private final Context context;
    private final String  senderId;
    private       String  registrationId;

    public GcmRegistrationRetriever(Context context, String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    public String retrieve() {
        return retrieve(false);
    }

    public String retrieve(boolean forceRefresh) {
        if (registrationId != null && !forceRefresh) {
            return registrationId;
        }
        try {
            // On IOException the previous value stays, so the result may be an older id or null.
            registrationId = a_2.a(context).a(senderId);
        } catch (IOException e) {
            Log.e(null, null, e);
        }
        return registrationId;
    }
}
