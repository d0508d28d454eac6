/*
 * Request that registers this device with the server, gathering app, OS, locale, carrier and
 * advertising data from a DeviceInfo and a GoogleAdvertisingInfo. The constructor copies every
 * value into final fields, so the request is a snapshot taken when it is built. execute sends it
 * through deviceService.register and returns the checked reply, whose deviceId later requests pass
 * as their deviceId argument.
 */
package com.dravitro.social.io.request;

import com.dravitro.social.io.SsoServerClient;
import com.dravitro.social.io.model.SsoDevice;
import com.dravitro.social.io.response.RegisterDeviceSsoResponse;
import com.dravitro.social.io.response.SsoResponse;
import com.dravitro.social.model.DeviceInfo;
import com.dravitro.social.model.GoogleAdvertisingInfo;

import java.io.IOException;
import java.util.UUID;

public class RegisterDeviceSsoRequest extends SsoRequest {

    public final String cc;
    public final String openUdid;
    public final String appBundleId;
    public final String appVersion;
    public final String osName;
    public final String osVersion;
    public final String deviceModel;
    public final String country;
    public final String lang;
    public final String timezone;
    public final String mcc;
    public final String mnc;
    public final String androidId;
    public final String fbAppUserId;
    public final String googleAid;
    public final boolean googleLimitAdTrackingEnabled;
    public final String gcmId;
    public final String androidUserId;

    /**
     * Marked transient, so Java serialization and any serializer that honours the modifier leave
     * it out of the serialized form.
     */
    public transient SsoDevice ssoDevice;

    public RegisterDeviceSsoRequest(DeviceInfo deviceInfo, String androidUserId, String fbAppUserId,
                                    GoogleAdvertisingInfo googleAdvertisingInfo) {
        this.cc = "";
        // A new random UUID is drawn for each instance, so two requests built on the same device
        // carry different values.
        this.openUdid = UUID.randomUUID().toString();
        this.appBundleId = deviceInfo.packageName;
        this.appVersion = deviceInfo.appVersionName;
        this.osName = deviceInfo.osName;
        // Build.VERSION.SDK_INT is an int, so it is turned into text here; for example, 29 becomes
        // "29".
        this.osVersion = String.valueOf(deviceInfo.osVersion);
        this.deviceModel = deviceInfo.deviceModel;
        this.country = deviceInfo.country;
        this.lang = deviceInfo.lang;
        this.timezone = deviceInfo.timezone;
        this.mcc = deviceInfo.mccCode;
        this.mnc = deviceInfo.mncCode;
        this.androidId = deviceInfo.androidId;
        this.fbAppUserId = fbAppUserId;
        // googleAdvertisingInfo must not be null; its three fields are read directly, with no
        // default.
        this.googleAid = googleAdvertisingInfo.advertisingId;
        this.googleLimitAdTrackingEnabled = googleAdvertisingInfo.limitAdTrackingEnabled;
        this.gcmId = googleAdvertisingInfo.registrationId;
        this.androidUserId = androidUserId;
    }

    @Override
    public SsoResponse execute(SsoServerClient client) throws IOException {
        RegisterDeviceSsoResponse response = client.deviceService.register(this);
        response.checkStatus();
        response.checkData();

        return response;
    }
}
