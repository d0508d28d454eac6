/*
 * Builds a login request that carries the credentials, a start time and a snapshot of the device
 * and app, and sends it through the core service. No session id goes with this call. The result
 * reaches the execute callback either as the response or as a status code and message.
 */
package com.dravitro.crm.io.request;

import android.os.Build;

import com.dravitro.crm.CrmCredentials;
import com.dravitro.crm.app.DeviceInfoRetriever;
import com.dravitro.crm.app.GcmRegistrationRetriever;
import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.model.CrmDeviceIds;
import com.dravitro.crm.io.model.CrmPlatformInfo;
import com.dravitro.crm.io.response.LoginCrmResponse;
import com.dravitro.crm.util.CalendarUtils;

import java.io.IOException;

public class LoginCrmRequest extends CrmRequest {

    public static final String TYPE = "login";

    public String loginMode;
    public String login;
    public long  startTime;
    public CrmPlatformInfo appInfo;
    public String appId;

    public LoginCrmRequest() {}

    /**
     * credentials, deviceInfoRetriever and gcmRegistrationRetriever are dereferenced here and must
     * be non-null. All device details are read once, so a request rebuilt from its payload still
     * carries the values from when it was created.
     */
    public LoginCrmRequest(String appId, DeviceInfoRetriever deviceInfoRetriever,
                           GcmRegistrationRetriever gcmRegistrationRetriever,
                           CrmCredentials credentials, long timeStart) {

        this.appId = appId;

        this.login = credentials.login;
        this.loginMode = credentials.loginMode;
        this.startTime = timeStart;

        CrmDeviceIds deviceIds = new CrmDeviceIds();
        deviceIds.androidId = deviceInfoRetriever.getAndroidId();

        appInfo = new CrmPlatformInfo();
        // Fixed to "Android"; the other platform fields come from the device's Build constants and
        // the two retrievers.
        appInfo.platform = "Android";
        appInfo.deviceIds = deviceIds;
        appInfo.appVersion =  deviceInfoRetriever.getAppVersionName();
        appInfo.timeZone = CalendarUtils.getTimeZoneOffset(deviceInfoRetriever.getLocale());
        appInfo.deviceBrand = Build.BRAND;
        appInfo.deviceModel = Build.MODEL;
        appInfo.osVersion = Build.VERSION.RELEASE;
        appInfo.pushToken = gcmRegistrationRetriever.retrieve();
    }

    @Override
    protected void executeImpl(CrmServerClient serverClient, String sessionId, CrmRequestCallback callback) throws IOException {
        LoginCrmResponse response = serverClient.coreService.login(this);

        if (response.isSuccess()) {
            if (callback != null) callback.onRequestSuccess(response);
        } else {
            if (callback != null) callback.onRequestFailure(response.statusCode, response.message);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
