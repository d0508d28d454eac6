/*
 * Base type for every server request: each subclass sends itself through the client and returns
 * its checked reply.
 */
package com.dravitro.social.io.request;

import com.dravitro.social.io.SsoServerClient;
import com.dravitro.social.io.response.SsoResponse;

import java.io.IOException;

public abstract class SsoRequest {

    public SsoRequest() {
    }

    /**
     * Throws IOException when the call fails, when the status is not 200, or when required data is
     * missing.
     */
    public abstract SsoResponse execute(SsoServerClient client) throws IOException;
}
