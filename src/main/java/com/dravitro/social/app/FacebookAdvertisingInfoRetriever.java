/*
 * Fetches this app's custom-audience third-party id from the Facebook Graph API, using the active
 * session and blocking until the request returns.
 */
package com.dravitro.social.app;

import android.content.Context;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Session;

public class FacebookAdvertisingInfoRetriever {

    private final Context context;

    public FacebookAdvertisingInfoRetriever(Context context) {
        this.context = context;
    }

    public String retrieve() {
        String returnId = null;

        try {
            returnId = (String)
                    Request.newCustomAudienceThirdPartyIdRequest(Session.getActiveSession(), context, null)
                    .executeAndWait()
                    .getGraphObject()
                    .getProperty("custom_audience_third_party_id");
        }
        catch (NullPointerException e) {
            // Only NullPointerException is caught, as when no graph object comes back; it is
            // logged and null is returned.
            Log.e(null, "Error retrieving custom audience third party id", e);
        }

        return returnId;
    }
}
