/*
 * Runs one HTTP request for a subclass: buildUrl() supplies the address, only a 200 response is
 * streamed through a JsonReader into parse(), and every other status is raised as a
 * ServerErrorException.
 */
package com.dravitro.smartalarm.io;

import android.content.Context;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class JsonFetchTask extends ContextTask {

    private static final String TAG = JsonFetchTask.class.getSimpleName();

    public JsonFetchTask(final Context context) {
        super(context);
    }

    @Override
    protected void fetch() throws ApiException, IOException {

        HttpURLConnection connection = null;
        InputStream inputStream = null;

        // Called before the connection is opened so the keep-alive property is already in place
        // when the request goes out.
        disableKeepAliveIfNeeded();

        try {
            String url = buildUrl().toString();
            URL urlSource = new URL(url);

            connection = (HttpURLConnection) urlSource.openConnection();

            // getResponseCode() sends the request and blocks until the status line arrives;
            // network failures surface here as IOException. Any code other than 200, including
            // other 2xx codes, falls to the default branch.
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));
                    try {
                        parse(jsonReader);
                    } finally {
                        // Closing the reader also closes the InputStreamReader and buffered stream
                        // beneath it, and the finally does this even when parse() throws.
                        jsonReader.close();
                    }
                    break;

                default:
                    // The status code and server message go into the message; the detail argument
                    // is passed empty.
                    throw new ServerErrorException("Server error: " + responseCode + " (" + connection.getResponseMessage() + ")", "");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            // Close failures are only logged, so they cannot replace an exception already thrown
            // from the try block.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error in retrieve() - " + e, e);
                }
            }
        }
    }

}
