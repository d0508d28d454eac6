/*
 * Value holder for a device identifier, built by RegisterDeviceSsoResponse from the server reply.
 */
package com.dravitro.social.io.model;

public class SsoDevice {

    public String deviceId;

    public SsoDevice(String deviceId) {
        this.deviceId = deviceId;
    }
}
