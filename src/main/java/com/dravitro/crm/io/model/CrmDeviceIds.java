package com.dravitro.crm.io.model;

/**
 * Fields are serialized in snake case, for example "android_id". Unset ids are omitted.
 */
public class CrmDeviceIds {
    public String deviceId;
    public String macAddress;
    public String androidId;
    public String iosIfa;// advertising id on iOS
    public String iosIfv;// vendor id on iOS
    public String odin;
    public String openUdid;
    public String tpid;
    public String unid;
    public String userId;
}
