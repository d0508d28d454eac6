/*
 * Retrofit interface for the core endpoints: each method makes a blocking POST and converts the
 * JSON response into its return type. Every call except login sends the session id as a Session-ID
 * header. When the server answers 304, the error handler in RestAdapterFactory turns the failure
 * into the declared NotModifiedException.
 */
package com.dravitro.crm.io;

import com.dravitro.crm.io.request.LoginCrmRequest;
import com.dravitro.crm.io.request.PurchaseItemCrmRequest;
import com.dravitro.crm.io.request.TrackEventCrmRequest;
import com.dravitro.crm.io.request.TrackEventsBulkCrmRequest;
import com.dravitro.crm.io.response.LoginCrmResponse;
import com.dravitro.crm.io.response.PingCrmResponse;
import com.dravitro.crm.io.response.PurchaseItemCrmResponse;
import com.dravitro.crm.io.response.TrackEventCrmResponse;
import com.dravitro.crm.io.response.TrackEventsBulkCrmResponse;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public interface CoreService {

    /**
     * Sends only the Session-ID header and no request body.
     */
    @POST("/ping")
    PingCrmResponse ping(@Header("Session-ID") String sessionId) throws NotModifiedException;

    /**
     * Takes no Session-ID header, so it can be called before any session id exists.
     */
    @POST("/login")
    LoginCrmResponse login(@Body LoginCrmRequest request) throws NotModifiedException;

    @POST("/event")
    TrackEventCrmResponse trackEvent(@Header("Session-ID") String sessionId, @Body TrackEventCrmRequest request) throws NotModifiedException;

    /**
     * Bulk form of trackEvent: many events in one request body.
     */
    @POST("/events")
    TrackEventsBulkCrmResponse trackEvents(@Header("Session-ID") String sessionId, @Body TrackEventsBulkCrmRequest request) throws NotModifiedException;

    @POST("/purchase")
    PurchaseItemCrmResponse purchaseItem(@Header("Session-ID") String sessionId, @Body PurchaseItemCrmRequest request) throws NotModifiedException;
}
