/*
 * Reads identifying details of the device and the running app from a Context: package name,
 * Android ID, version name, mobile country and network codes, and locale parts. Most getters turn
 * missing values or failures into an empty string rather than null, but getLocale returns the
 * configuration's locale directly. The mcc and mnc getters each query TelephonyManager afresh and
 * split its operator string through a private helper class.
 */
package com.dravitro.crm.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceInfoRetriever {

    private final Context context;

    public DeviceInfoRetriever(Context context) {
        this.context = context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Returns "" both when the setting is absent (null) and when the lookup throws.
     */
    public String getAndroidId() {
        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return android_id == null ? "" : android_id;
        } catch (Exception ignored) {}
        return "";
    }

    public String getAppVersionName() {
        return getAppVersionName(context);
    }

    /**
     * Returns the version name from the package's PackageInfo, or "" when there is no
     * PackageManager or the lookup throws, for instance when the package cannot be found.
     */
    private static String getAppVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            String packageName = context.getPackageName();
            if (packageManager != null) {
                return packageManager.getPackageInfo(packageName, 0).versionName;
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public String getMccCode() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return new NetworkOperatorInfo(tm).mcc;
    }

    public String getMncCode() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return new NetworkOperatorInfo(tm).mnc;
    }

    public String getLanguageCode() {
        Locale locale = getLocale();
        return locale == null ? "" : locale.getLanguage();
    }

    public String getCountryCode() {
        Locale locale = getLocale();
        return locale == null ? "" : locale.getCountry();
    }

    public Locale getLocale() {
        return context.getResources().getConfiguration().locale;
    }

    private static class NetworkOperatorInfo {

        private final String mcc;
        private final String mnc;

        private NetworkOperatorInfo(TelephonyManager tm) {
            String networkOperator = tm.getNetworkOperator();

            int phoneType = tm.getPhoneType();

            // if it is CDMA, then we need to check getSimOperator
            int simState = tm.getSimState();
            // On a CDMA phone with a ready SIM, the SIM operator replaces the network operator
            // read above.
            if (phoneType == TelephonyManager.PHONE_TYPE_CDMA
                    && simState == TelephonyManager.SIM_STATE_READY) {
                networkOperator = tm.getSimOperator();
            }

            // A null operator yields two empty codes; otherwise the string is cut at the mcc
            // length, e.g. "310260" gives mcc "310" and mnc "260", "31" gives mcc "31" and mnc "",
            // and "" gives two empty strings.
            if (networkOperator != null) {
                mcc = networkOperator.substring(0, mncPortionLength(networkOperator));
                mnc = networkOperator.substring(mncPortionLength(networkOperator));
            } else {
                mcc = "";
                mnc = "";
            }
        }

        // The mcc is the first (at most) three digits, the mnc is all remaining digits.
        private static int mncPortionLength(String networkOperator) {
            return Math.min(3, networkOperator.length());
        }
    }
}
