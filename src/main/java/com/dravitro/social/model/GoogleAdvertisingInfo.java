/*
 * Mutable holder of the advertising data and registration id sent when a device registers.
 */
package com.dravitro.social.model;

public class GoogleAdvertisingInfo {

    public String advertisingId;
    public boolean limitAdTrackingEnabled;
    public String registrationId;
}
