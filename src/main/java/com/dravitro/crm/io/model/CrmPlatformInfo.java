/*
 * Describes the client's device, OS, app, location and push token; GsonFactory's naming policy
 * sends fields such as deviceIds and osVersion as device_ids and os_version.
 */
package com.dravitro.crm.io.model;

public class CrmPlatformInfo {
    public CrmDeviceIds deviceIds;
    public String deviceBrand;
    public String deviceModel;
    public String platform;
    public String osVersion;
    public String appVersion;
    public String userAgent;
    /**
     * Primitive doubles default to 0.0 and are always written, unlike null strings.
     */
    public double latitude;
    public double longitude;
    public String pushToken;
    public String timeZone;
}
