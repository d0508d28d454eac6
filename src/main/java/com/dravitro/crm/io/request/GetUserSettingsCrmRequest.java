/*
 * Fetches the user's settings from the user service, sending the given key-value params with the
 * session id. The outcome goes first to the execute callback, which gets the full response, then
 * to its own Callback, which gets only the settings array.
 */
package com.dravitro.crm.io.request;

import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.model.CrmKeyValue;
import com.dravitro.crm.io.model.CrmUserSetting;
import com.dravitro.crm.io.response.GetUserSettingsCrmResponse;

import java.io.IOException;

public class GetUserSettingsCrmRequest extends CrmRequest {

    public static final String TYPE = "get_user_settings";

    public CrmKeyValue[] params;
    /**
     * Transient: left out of the payload and lost when the request is rebuilt from JSON.
     */
    public transient Callback callback;

    public GetUserSettingsCrmRequest() { }

    public GetUserSettingsCrmRequest(CrmKeyValue[] params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected void executeImpl(CrmServerClient serverClient, String sessionId, CrmRequestCallback callback) throws IOException {
        GetUserSettingsCrmResponse response = serverClient.userService.getOffers(sessionId, this);

        if(response.isSuccess()) {
            if (callback != null) callback.onRequestSuccess(response);
            // A response without a body gives this listener null rather than an empty array.
            if (this.callback != null) this.callback.onRequestSuccess(response.response == null ? null : response.response.userSettings);
        } else {
            if (callback != null) callback.onRequestFailure(response.statusCode, response.message);
            if (this.callback != null) this.callback.onRequestFailure(response.statusCode, response.message);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public interface Callback {
        void onRequestSuccess(CrmUserSetting[] crmUserSettings);
        void onRequestFailure(int statusCode, String message);
    }
}
