/*
 * One sync record written as a JSON line: content, client and server identifiers, a timestamp and
 * a data string, under short keys.
 */
package com.dravitro.cloud.io.model;

import com.google.gson.annotations.SerializedName;

public class SyncPayloadItem {

    @SerializedName("cntid") public String contentId;
    @SerializedName("cid") public String clientId;

    @SerializedName("sid") public String serverId;
    @SerializedName("ct") public long timestamp;
    @SerializedName("d") public String data;

}
