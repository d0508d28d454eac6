/*
 * Asks the user service for the values of the named user attributes and reports to two optional
 * listeners, in this order: the CrmRequestCallback given to execute, which gets the whole
 * response, and this request's own Callback, which gets just the attribute array.
 */
package com.dravitro.crm.io.request;

import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.response.GetUserAttributesCrmResponse;

import java.io.IOException;

public class GetUserAttributesCrmRequest extends CrmRequest {

    public static final String TYPE = "get_user_attributes";

    public String[] names;
    /**
     * Transient, so it is not serialized and is null on a request rebuilt by CrmRequest.build;
     * then only the execute callback hears the result.
     */
    public transient Callback callback;

    public GetUserAttributesCrmRequest() { }

    public GetUserAttributesCrmRequest(String[] names, Callback callback) {
        this.names = names;
        this.callback = callback;
    }

    @Override
    protected void executeImpl(CrmServerClient serverClient, String sessionId, CrmRequestCallback callback) throws IOException {
        GetUserAttributesCrmResponse response = serverClient.userService.getAttributes(sessionId, this);

        if(response.isSuccess()) {
            if (callback != null) callback.onRequestSuccess(response);
            // Gets null when the response carries no body.
            if (this.callback != null) this.callback.onRequestSuccess(response.response == null ? null : response.response.attrs);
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
        void onRequestSuccess(CrmUserAttribute[] crmUserAttributes);
        void onRequestFailure(int statusCode, String message);
    }

}
