/*
 * Base for HTTP requests: execute() delegates to the subclass's retrieve(). Subclasses supply the
 * target URI and implement the hooks that write the request body and read the response.
 */
package com.dravitro.cloud.io;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

abstract class HttpServiceRequest {

    protected final Context context;
    protected final boolean debug;

    HttpServiceRequest(Context context, boolean debug) {
        this.context = context;
        this.debug = debug;
    }

    public void execute() throws EngineException, IOException {
        retrieve();
    }

    protected abstract void retrieve() throws EngineException, IOException;

    protected abstract void read(BufferedReader br) throws IOException;

    protected abstract void write(BufferedWriter bw) throws IOException;

    protected abstract Uri buildUri();

}
