package com.dravitro.crm.io.response;

import com.google.gson.annotations.SerializedName;

public abstract class CrmResponse {

    @SerializedName("statusCode")
    public int statusCode;

    public String message;

    /**
     * Hook for subclasses to run after parsing; does nothing here.
     */
    public void execute() {
        // by default is empty
    }

    /**
     * Checks whether request was processed by server successfully
     */
    public boolean isSuccess() {
        // Only exactly 200 counts; an absent statusCode stays 0, so this fails.
        return statusCode == 200;
    }

}
