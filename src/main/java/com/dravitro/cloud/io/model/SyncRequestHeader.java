/*
 * First line of a sync request: a revision, the last item id and a list of content ids, under
 * short keys.
 */
package com.dravitro.cloud.io.model;

import com.google.gson.annotations.SerializedName;

public class SyncRequestHeader {

    @SerializedName("rev") public String revisionNumber;
    @SerializedName("lisid") public String lastItemId;
    @SerializedName("cntids") public String[] contentIds;

}
