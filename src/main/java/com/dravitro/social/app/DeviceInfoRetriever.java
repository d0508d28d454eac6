/*
 * Reads identifiers and settings of the running device and app from a Context, turning failures
 * and missing values into empty strings rather than nulls or exceptions. Package name and version
 * come from the package manager, and the Android id comes from secure settings. Language and
 * country come from the current configuration's locale, and the MCC/MNC pair comes from the
 * telephony service through a nested helper that splits the operator string. Each getter queries
 * the system again; nothing is cached.
 */
package com.dravitro.social.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfoRetriever {

    private final Context context;

    public DeviceInfoRetriever(Context context) {
        this.context = context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * A null value and any exception from the settings lookup both yield an empty string.
     */
    public String getAndroidId() {
        String androidId;

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = "";
            }
        }
        catch (Exception e) {
            androidId = "";
        }

        return androidId;
    }

    public String getAppVersionName() {
        PackageManager pm = context.getPackageManager();

        try {
            String packageName = getPackageName();

            // With no package manager, or if the lookup throws (for example for an unknown package
            // name), control falls through to the empty string.
            if (pm != null) {
                return pm.getPackageInfo(packageName, 0).versionName;
            }
        }
        catch (Exception e) {
            // ignore
        }

        return "";
    }

    public String getMccCode() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each call builds a fresh helper, so MCC and MNC are read from two separate telephony
        // queries.
        return new NetworkOperatorInfo(telephonyManager).mcc;
    }

    public String getMncCode() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return new NetworkOperatorInfo(telephonyManager).mnc;
    }

    public String getLanguageCode() {
        Configuration config = context.getResources().getConfiguration();

        return config.locale == null ? "" : config.locale.getLanguage();
    }

    public String getCountryCode() {
        Configuration config = context.getResources().getConfiguration();

        return config.locale == null ? "" : config.locale.getCountry();
    }

    private static class NetworkOperatorInfo {

        private final String mcc;
        private final String mnc;

        private NetworkOperatorInfo(TelephonyManager telephonyManager) {
            String networkOperator = telephonyManager.getNetworkOperator();
            int phoneType = telephonyManager.getPhoneType();
            int simState = telephonyManager.getSimState();

            // On CDMA phones with a ready SIM, take the operator from the SIM
            if (phoneType == TelephonyManager.PHONE_TYPE_CDMA && simState == TelephonyManager.SIM_STATE_READY) {
                networkOperator = telephonyManager.getSimOperator();
            }

            if (networkOperator != null) {
                // The first min(3, length) characters are the MCC and the rest are the MNC:
                // "310260" gives "310" and "260", "31" gives "31" and "", and an empty operator
                // gives two empty strings.
                mcc = networkOperator.substring(0, mncPortionLength(networkOperator));
                mnc = networkOperator.substring(mncPortionLength(networkOperator));
            }
            else {
                mcc = "";
                mnc = "";
            }
        }

        private static int mncPortionLength(String networkOperator) {
            return Math.min(3, networkOperator.length());
        }
    }
}
