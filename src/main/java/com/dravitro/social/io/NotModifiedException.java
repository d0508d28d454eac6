/*
 * An IOException subclass that RestAdapterFactory's error handler throws for HTTP 304 responses;
 * every service method declares it.
 */
package com.dravitro.social.io;

import java.io.IOException;

public class NotModifiedException extends IOException {

    public NotModifiedException() {
    }

    public NotModifiedException(String detailMessage) {
        super(detailMessage);
    }

    public NotModifiedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotModifiedException(Throwable throwable) {
        super(throwable);
    }
}
