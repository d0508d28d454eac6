/*
 * Request that creates a user account from an SsoUserInfo profile plus a password, tied to a
 * registered device and to this app's package name. It is sent through userService.register, and
 * the reply must carry a non-empty user id.
 */
package com.dravitro.social.io.request;

import android.text.format.Time;

import com.dravitro.social.io.SsoServerClient;
import com.dravitro.social.io.model.SsoUserInfo;
import com.dravitro.social.io.response.RegisterUserSsoResponse;
import com.dravitro.social.io.response.SsoResponse;
import com.dravitro.social.model.DeviceInfo;

import java.io.IOException;

public class RegisterUserSsoRequest extends SsoRequest {

    public final String deviceId;
    public final String appBundleId;
    public final String nick;
    public final String name;
    /**
     * Time object taken directly from the profile, not copied or formatted.
     */
    public final Time birthday;
    public final String gender;
    public final String email;
    public final String password;
    public final String location;

    /**
     * Only nick, name, email, birthday, gender and location are taken from the profile. firstName,
     * lastName, country and pictureUrl are not sent, and the password comes as a separate argument
     * because the profile has no password field.
     */
    public RegisterUserSsoRequest(DeviceInfo deviceInfo, String deviceId, SsoUserInfo ssoUserInfo,
                                  String password) {
        this.deviceId = deviceId;
        this.appBundleId = deviceInfo.packageName;
        this.nick = ssoUserInfo.nick;
        this.name = ssoUserInfo.name;
        this.email = ssoUserInfo.email;
        this.password = password;
        this.birthday = ssoUserInfo.birthday;
        this.gender = ssoUserInfo.gender;
        this.location = ssoUserInfo.location;
    }

    @Override
    public SsoResponse execute(SsoServerClient client) throws IOException {
        RegisterUserSsoResponse response = client.userService.register(this);
        response.checkStatus();
        response.checkData();

        return response;
    }
}
