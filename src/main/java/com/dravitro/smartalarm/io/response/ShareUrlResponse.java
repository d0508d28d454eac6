package com.dravitro.smartalarm.io.response;

import android.text.TextUtils;

import com.dravitro.smartalarm.io.ApiException;

/**
 * The upload service's reply: the address under which the shared sleep record is shown.
 */
public class ShareUrlResponse {
    public String url;
    public String error;

    public void validate() throws ApiException {
        if (!TextUtils.isEmpty(error)) {
            throw new ApiException(error);
        }
        if (TextUtils.isEmpty(url)) {
            throw new ApiException("No share url in the response");
        }
    }
}
