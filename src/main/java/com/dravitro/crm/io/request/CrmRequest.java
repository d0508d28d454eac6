/*
 * Base type for CRM server calls that can be turned into JSON and rebuilt later. buildPayload
 * turns a request into a JSONObject through Gson. build takes a type string, as returned by
 * getType, plus such a payload, and recreates the matching subclass. execute runs the subclass's
 * executeImpl, which makes the call on CrmServerClient and reports through CrmRequestCallback; any
 * RetrofitError becomes an IOException.
 */
package com.dravitro.crm.io.request;

import com.google.gson.Gson;
import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.response.CrmResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public abstract class CrmRequest {

    /**
     * Matches requestSubType against each subclass TYPE, ignoring case, so "LOGIN" yields a
     * LoginCrmRequest. A null or unknown type matches nothing and ends in IllegalStateException.
     */
    public static CrmRequest build(Gson gson, String requestSubType, JSONObject jsonObject) {
        if (GetUserAttributesCrmRequest.TYPE.equalsIgnoreCase(requestSubType)) {
            return gson.fromJson(jsonObject.toString(), GetUserAttributesCrmRequest.class);
        } else if (GetUserSettingsCrmRequest.TYPE.equalsIgnoreCase(requestSubType)) {
            return gson.fromJson(jsonObject.toString(), GetUserSettingsCrmRequest.class);
        } else if (LoginCrmRequest.TYPE.equalsIgnoreCase(requestSubType)) {
            return gson.fromJson(jsonObject.toString(), LoginCrmRequest.class);
        } else if (PurchaseItemCrmRequest.TYPE.equalsIgnoreCase(requestSubType)) {
            return gson.fromJson(jsonObject.toString(), PurchaseItemCrmRequest.class);
        } else if (SignUpCrmRequest.TYPE.equalsIgnoreCase(requestSubType)) {
            return gson.fromJson(jsonObject.toString(), SignUpCrmRequest.class);
        } else if (TrackEventCrmRequest.TYPE.equalsIgnoreCase(requestSubType)) {
            return gson.fromJson(jsonObject.toString(), TrackEventCrmRequest.class);
        } else if (TrackEventsBulkCrmRequest.TYPE.equalsIgnoreCase(requestSubType)) {
            return gson.fromJson(jsonObject.toString(), TrackEventsBulkCrmRequest.class);
        } else if (UpdateProfileCrmRequest.TYPE.equalsIgnoreCase(requestSubType)) {
            return gson.fromJson(jsonObject.toString(), UpdateProfileCrmRequest.class);
        }

        throw new IllegalStateException("Unknown type [" + requestSubType + "]");
    }

    /**
     * Final, so every subclass gets the same wrapping: Retrofit reports failures as the unchecked
     * RetrofitError, and callers get an IOException instead. When the call itself throws, neither
     * callback runs.
     */
    public final void execute(CrmServerClient serverClient, String sessionId, CrmRequestCallback callback) throws IOException {
        try {
            executeImpl(serverClient, sessionId, callback);
        } catch (RetrofitError error) {
            throw new IOException(error);
        }
    }

    /**
     * Gson leaves out static and transient fields, so TYPE and any callbacks are not part of the
     * payload.
     */
    public JSONObject buildPayload(Gson gson) throws JSONException {
        return  new JSONObject(gson.toJson(this));
    }

    protected abstract void executeImpl(CrmServerClient serverClient, String sessionId, CrmRequestCallback callback) throws IOException;

    public abstract String getType();

    public interface CrmRequestCallback {
        void onRequestSuccess(CrmResponse response);
        void onRequestFailure(int statusCode, String message);
    }
}
