package com.dravitro.social.io;

import com.dravitro.social.io.request.DeleteDeviceSsoRequest;
import com.dravitro.social.io.request.RegisterDeviceSsoRequest;
import com.dravitro.social.io.response.DeleteDeviceSsoResponse;
import com.dravitro.social.io.response.RegisterDeviceSsoResponse;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Device endpoints on the SSO server.
 */
public interface DeviceService {

    @POST("/device/register")
    public RegisterDeviceSsoResponse register(@Body RegisterDeviceSsoRequest request) throws NotModifiedException;

    /**
     * The device id goes into the path. The request goes in the body, as OkHttp sends no POST
     * without one.
     */
    @POST("/device/{device_id}/delete")
    public DeleteDeviceSsoResponse delete(@Path("device_id") String deviceId, @Body DeleteDeviceSsoRequest request) throws NotModifiedException;
}
