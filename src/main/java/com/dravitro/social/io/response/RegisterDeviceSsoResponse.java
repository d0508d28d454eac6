/*
 * Reply to device registration, carrying the server-assigned device id that later requests pass as
 * their deviceId argument.
 */
package com.dravitro.social.io.response;

import android.text.TextUtils;

import com.dravitro.social.io.model.SsoDevice;

import java.io.IOException;

public class RegisterDeviceSsoResponse extends SsoResponse {

    public String deviceId;

    @Override
    public void checkData() throws IOException {
        // A null or empty id is rejected here, so getSsoDevice is only reached with a non-empty
        // id.
        if (TextUtils.isEmpty(deviceId)) {
          throw new IOException();
        }
    }

    public SsoDevice getSsoDevice() {
        SsoDevice ssoDevice = new SsoDevice(this.deviceId);

        return ssoDevice;
    }
}
