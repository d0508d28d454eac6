/*
 * Request that logs a user in with email and password, tied to a registered device and to this
 * app's package name. It is sent through userService.login and checked before it is returned.
 */
package com.dravitro.social.io.request;

import com.dravitro.social.io.SsoServerClient;
import com.dravitro.social.io.response.LoginSsoResponse;
import com.dravitro.social.io.response.SsoResponse;
import com.dravitro.social.model.DeviceInfo;

import java.io.IOException;

public class LoginSsoRequest extends SsoRequest {

    public final String deviceId;
    public final String appBundleId;
    public final String email;
    public final String password;

    public LoginSsoRequest(DeviceInfo deviceInfo, String deviceId, String email, String password) {
        this.deviceId = deviceId;
        this.appBundleId = deviceInfo.packageName;
        this.email = email;
        this.password = password;
    }

    @Override
    public SsoResponse execute(SsoServerClient client) throws IOException {
        LoginSsoResponse response = client.userService.login(this);
        response.checkStatus();
        response.checkData();

        return response;
    }
}
