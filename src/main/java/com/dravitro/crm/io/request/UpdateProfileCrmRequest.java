/*
 * Sends a profile update to the user service under the current session: user info, a list of
 * attribute operations and a fresh snapshot of the device and app. Success hands the whole
 * response to the execute callback; failure hands it the status code and message.
 */
package com.dravitro.crm.io.request;

import android.os.Build;

import com.dravitro.crm.app.DeviceInfoRetriever;
import com.dravitro.crm.app.GcmRegistrationRetriever;
import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.model.CrmDeviceIds;
import com.dravitro.crm.io.model.CrmPlatformInfo;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.crm.io.model.CrmUserInfo;
import com.dravitro.crm.io.response.UpdateProfileCrmResponse;
import com.dravitro.crm.util.CalendarUtils;

import java.io.IOException;

public class UpdateProfileCrmRequest extends CrmRequest {

    public static final String TYPE = "update_profile";

    public CrmPlatformInfo appInfo;
    public CrmUserInfo userInfo;
    /**
     * Operations on user attributes, sent as given; when null, Gson's default settings leave it
     * out of the payload.
     */
    public CrmUserAttributeOp[] userAttributes;

    public UpdateProfileCrmRequest() {}

    /**
     * Both retrievers must be non-null. Because appInfo is rebuilt on every construction, each
     * update also carries the current push token, app version, time zone and OS release.
     */
    public UpdateProfileCrmRequest(DeviceInfoRetriever deviceInfoRetriever, GcmRegistrationRetriever gcmRegistrationRetriever,
                                   CrmUserInfo userInfo, CrmUserAttributeOp[] userAttributes) {
        this.userInfo = userInfo;
        this.userAttributes = userAttributes;

        CrmDeviceIds deviceIds = new CrmDeviceIds();
        deviceIds.androidId = deviceInfoRetriever.getAndroidId();

        this.appInfo = new CrmPlatformInfo();
        this.appInfo.platform = "Android";
        this.appInfo.deviceIds = deviceIds;
        this.appInfo.appVersion =  deviceInfoRetriever.getAppVersionName();
        this.appInfo.timeZone = CalendarUtils.getTimeZoneOffset(deviceInfoRetriever.getLocale());
        this.appInfo.deviceBrand = Build.BRAND;
        this.appInfo.deviceModel = Build.MODEL;
        this.appInfo.osVersion = Build.VERSION.RELEASE;
        this.appInfo.pushToken = gcmRegistrationRetriever.retrieve();
    }

    @Override
    protected void executeImpl(CrmServerClient serverClient, String sessionId, CrmRequestCallback callback) throws IOException {
        UpdateProfileCrmResponse response = serverClient.userService.update(sessionId, this);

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
