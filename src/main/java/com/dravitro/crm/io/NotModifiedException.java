/*
 * IOException subtype for an HTTP 304 reply; the RestAdapterFactory error handler builds it with
 * the RetrofitError as its cause, and the service methods declare it so callers must handle it.
 */
package com.dravitro.crm.io;

import java.io.IOException;

public class NotModifiedException extends IOException {

    public NotModifiedException() {
        super();
    }

    public NotModifiedException(String detailMessage) {
        super(detailMessage);
    }

    public NotModifiedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotModifiedException(Throwable cause) {
        super(cause);
    }
}
