/*
 * First line of a sync response, holding only the revision string.
 */
package com.dravitro.cloud.io.model;

import com.google.gson.annotations.SerializedName;

public class SyncResponseHeader {

    @SerializedName("rev") public String revisionNumber;

}
