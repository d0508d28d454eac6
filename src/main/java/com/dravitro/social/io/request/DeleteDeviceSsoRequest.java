/*
 * Request that asks the server to delete one device, identified by its id.
 */
package com.dravitro.social.io.request;

import com.dravitro.social.io.SsoServerClient;
import com.dravitro.social.io.response.DeleteDeviceSsoResponse;
import com.dravitro.social.io.response.SsoResponse;

import java.io.IOException;

public class DeleteDeviceSsoRequest extends SsoRequest {

    public final String deviceId;

    public DeleteDeviceSsoRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public SsoResponse execute(SsoServerClient client) throws IOException {
        DeleteDeviceSsoResponse response = client.deviceService.delete(deviceId, this);
        response.checkStatus();
        response.checkData();

        return response;
    }
}
