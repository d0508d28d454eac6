/*
 * Snapshot of device, app and locale details, read once in the constructor from Build, a
 * DeviceInfoRetriever and the default time zone. The request classes copy these values, so a
 * change on the device needs a new instance.
 */
package com.dravitro.social.model;

import android.os.Build;

import com.dravitro.social.app.DeviceInfoRetriever;
import com.dravitro.social.util.CalendarUtils;

import java.util.Locale;

public class DeviceInfo {

    public final String osName;
    public final int osVersion;
    public final String deviceModel;
    public final String packageName;
    public final String appVersionName;
    public final String androidId;
    public final String lang;
    public final String country;
    public final String timezone;
    public final String mccCode;
    public final String mncCode;

    public DeviceInfo(DeviceInfoRetriever appInfoRetriever, Locale locale) {
        // Fixed text, because this class only reads Android build data.
        this.osName = "Android";
        // API level as an int, for example 29; RegisterDeviceSsoRequest turns it into text.
        this.osVersion = Build.VERSION.SDK_INT;
        this.deviceModel = Build.MODEL;
        this.packageName = appInfoRetriever.getPackageName();
        this.appVersionName = appInfoRetriever.getAppVersionName();
        this.androidId = appInfoRetriever.getAndroidId();
        this.lang = appInfoRetriever.getLanguageCode();
        this.country = appInfoRetriever.getCountryCode();
        // Offset of the default time zone at construction time, in a form such as "+0200". It is
        // not updated when daylight saving starts or ends later.
        this.timezone = CalendarUtils.getTimeZoneOffset(locale);
        this.mccCode = appInfoRetriever.getMccCode();
        this.mncCode = appInfoRetriever.getMncCode();
    }
}
