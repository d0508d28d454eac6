/*
 * Request that logs a user in with a Facebook access token, tied to a registered device and to
 * this app's package name. It is sent through userService.loginByFacebookInfo, and the reply is
 * checked before it is returned.
 */
package com.dravitro.social.io.request;

import com.dravitro.social.io.SsoServerClient;
import com.dravitro.social.io.response.LoginByFacebookInfoSsoResponse;
import com.dravitro.social.io.response.SsoResponse;
import com.dravitro.social.model.DeviceInfo;

import java.io.IOException;

public class LoginByFacebookInfoSsoRequest extends SsoRequest {

    public final String deviceId;
    public final String appBundleId;
    public final String accessToken;

    public LoginByFacebookInfoSsoRequest(DeviceInfo deviceInfo, String deviceId, String accessToken) {
        this.deviceId = deviceId;
        this.appBundleId = deviceInfo.packageName;
        this.accessToken = accessToken;
    }

    @Override
    public SsoResponse execute(SsoServerClient client) throws IOException {
        LoginByFacebookInfoSsoResponse response = client.userService.loginByFacebookInfo(this);
        response.checkStatus();
        response.checkData();

        return response;
    }
}
