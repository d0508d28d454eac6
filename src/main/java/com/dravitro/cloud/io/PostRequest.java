/*
 * Runs one POST for a subclass. retrieve opens the connection, sets the user agent from
 * buildUserAgent and a JSON content type, streams the body that write produces, and hands a 200
 * reply to read. The subclass supplies the URI, the body length, the body and the reply parser. A
 * non-200 reply becomes an exception carrying the error body, every IOException is wrapped as
 * EngineCommunicationException, and the connection is disconnected in every case.
 */
package com.dravitro.cloud.io;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP POST: the body comes from write(), a 200 reply goes to read(). Any other reply, and any
 * transport error, ends in EngineCommunicationException.
 */
public abstract class PostRequest extends HttpServiceRequest {

    protected PostRequest(Context context, boolean debug) {
        super(context, debug);
    }

    /**
     * The body length in bytes when known, else 0 or less for a chunked body.
     */
    protected abstract int getOutputLength();

    protected abstract String buildUserAgent();

    @Override
    protected void retrieve() throws EngineException, IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildUri().toString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", buildUserAgent());
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // getOutputLength is called twice here, so it must return the same value both times. A
            // length of 120 fixes the stream at 120 bytes, and write must then send exactly that
            // many.
            if (getOutputLength() > 0) {
                connection.setFixedLengthStreamingMode(getOutputLength());
            } else {
                // 0 lets HttpURLConnection choose its default chunk size.
                connection.setChunkedStreamingMode(0);
            }
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            write(writer);
            // Closing flushes the buffered body before the response code is read.
            writer.close();
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new EngineCommunicationException("HTTP " + code, readBody(connection.getErrorStream()));
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            read(reader);
            reader.close();
        } catch (IOException e) {
            throw new EngineCommunicationException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        // The error stream can be null when the server sent no body; the exception then carries
        // null.
        if (in == null) {
            return null;
        }
        final StringBuilder body = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            body.append(line).append('\n');
        }
        reader.close();
        return body.toString();
    }
}
