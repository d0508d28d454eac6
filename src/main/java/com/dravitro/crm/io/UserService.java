/*
 * Retrofit interface for user account endpoints, each a blocking POST with a JSON body converted
 * to the typed response. Only create omits the Session-ID header; update, getAttributes and
 * getOffers all send it. A 304 reply reaches the caller as NotModifiedException through the
 * RestAdapterFactory error handler.
 */
package com.dravitro.crm.io;

import com.dravitro.crm.io.request.GetUserAttributesCrmRequest;
import com.dravitro.crm.io.request.GetUserSettingsCrmRequest;
import com.dravitro.crm.io.request.SignUpCrmRequest;
import com.dravitro.crm.io.request.UpdateProfileCrmRequest;
import com.dravitro.crm.io.response.GetUserAttributesCrmResponse;
import com.dravitro.crm.io.response.GetUserSettingsCrmResponse;
import com.dravitro.crm.io.response.SignUpCrmResponse;
import com.dravitro.crm.io.response.UpdateProfileCrmResponse;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public interface UserService {

    /**
     * Takes no session header, unlike the other methods here.
     */
    @POST("/user/create")
    SignUpCrmResponse create(@Body SignUpCrmRequest request) throws NotModifiedException;

    @POST("/user/update")
    UpdateProfileCrmResponse update(@Header("Session-ID") String sessionId, @Body UpdateProfileCrmRequest request) throws NotModifiedException;

    @POST("/user/attributes")
    GetUserAttributesCrmResponse getAttributes(@Header("Session-ID") String sessionId, @Body GetUserAttributesCrmRequest request) throws NotModifiedException;

    /**
     * Posts to /user/offers with a GetUserSettingsCrmRequest body and parses the reply as
     * GetUserSettingsCrmResponse.
     */
    @POST("/user/offers")
    GetUserSettingsCrmResponse getOffers(@Header("Session-ID") String sessionId, @Body GetUserSettingsCrmRequest request) throws NotModifiedException;
}
