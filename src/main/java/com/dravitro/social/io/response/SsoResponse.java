/*
 * Base reply shared by every request: it holds the server status, message and error reason.
 * Requests call checkStatus first and checkData second.
 */
package com.dravitro.social.io.response;

import com.dravitro.social.io.NotModifiedException;

import java.io.IOException;

public class SsoResponse {

    public static final int STATUS_OK = 200;
    public static final int STATUS_NOT_MODIFIED = 304;

    public int status;
    public String message;
    public String errorReason;

    /**
     * 304 raises NotModifiedException with the text "304 Not Modified". Any status other than 200
     * or 304, such as 500, raises a plain IOException carrying the server's message, which may be
     * null.
     */
    public void checkStatus() throws IOException {
        switch (this.status) {
            case STATUS_NOT_MODIFIED:
                throw new NotModifiedException(this.status + " Not Modified");
            case STATUS_OK:
                return;
            default:
                throw new IOException(this.message);
        }
    }

    /**
     * By default there is no required data; subclasses override this to reject a missing id.
     */
    public void checkData() throws IOException {
        /* virtual */
    }
}
