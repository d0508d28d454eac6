/*
 * Creates a user account through the user service. It sends the credentials, profile info, source,
 * registration date, an upgrade flag and a snapshot of the device and app. The call carries no
 * session id, and its result reaches only the CrmRequestCallback passed to execute.
 */
package com.dravitro.crm.io.request;

import android.os.Build;

import com.dravitro.crm.CrmCredentials;
import com.dravitro.crm.app.DeviceInfoRetriever;
import com.dravitro.crm.app.GcmRegistrationRetriever;
import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.model.CrmDeviceIds;
import com.dravitro.crm.io.model.CrmPlatformInfo;
import com.dravitro.crm.io.model.CrmSource;
import com.dravitro.crm.io.model.CrmUserInfo;
import com.dravitro.crm.io.response.SignUpCrmResponse;
import com.dravitro.crm.util.CalendarUtils;

import java.io.IOException;

public class SignUpCrmRequest extends CrmRequest {

    public static final String TYPE = "sign_up";

    public String customerId;
    public String loginMode;
    public String login;
    public long regDate;
    public CrmUserInfo userInfo;
    public CrmPlatformInfo appInfo;
    public CrmSource source;
    public String appId;
    /**
     * Passed from the constructor to the server as is; this class does not act on it.
     */
    public boolean upgrade;

    public SignUpCrmRequest() {}

    /**
     * credentials and both retrievers are dereferenced, so they must be non-null. userInfo and
     * source may be null here, and Gson's default settings then leave them out of the payload.
     */
    public SignUpCrmRequest(String appId, DeviceInfoRetriever deviceInfoRetriever, GcmRegistrationRetriever gcmRegistrationRetriever,
                            CrmCredentials credentials, CrmUserInfo userInfo, CrmSource source, long regDate, boolean upgrade) {

        this.appId = appId;

        this.customerId = credentials.customerId;
        this.login = credentials.login;
        this.loginMode = credentials.loginMode;
        this.source = source;
        this.regDate = regDate;
        this.userInfo = userInfo;
        this.upgrade = upgrade;

        CrmDeviceIds deviceIds = new CrmDeviceIds();
        deviceIds.androidId = deviceInfoRetriever.getAndroidId();

        // Same device snapshot as in LoginCrmRequest and UpdateProfileCrmRequest, taken once at
        // construction. A rebuilt request therefore reports the original push token, app version
        // and time zone.
        appInfo = new CrmPlatformInfo();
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
        SignUpCrmResponse response = serverClient.userService.create(this);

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
