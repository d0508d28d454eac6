/*
 * Base for Context-bound network tasks: execute() only delegates to fetch(), which in
 * JsonFetchTask builds the address with buildUrl() and streams the body to parse(). The held
 * context lets subclasses read string resources and query content providers.
 */
package com.dravitro.smartalarm.io;

import android.content.Context;
import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.dravitro.smartalarm.util.AppUi;

import java.io.IOException;

abstract class ContextTask {

    protected final Context context;

    ContextTask(Context context) {
        this.context = context;
    }

    /**
     * Sets a process-wide system property, so once set it affects every later HttpURLConnection in
     * the app; nothing here resets it.
     */
    protected static void disableKeepAliveIfNeeded() {
        if (shouldDisableKeepAlive()) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    protected static boolean shouldDisableKeepAlive() {
        return !AppUi.isFroyoOrLater();
    }

    public void execute() throws ApiException, IOException {
        fetch();
    }

    protected abstract void fetch() throws ApiException, IOException;

    protected abstract void parse(JsonReader jsonReader) throws IOException;

    protected abstract Uri buildUrl();

}
