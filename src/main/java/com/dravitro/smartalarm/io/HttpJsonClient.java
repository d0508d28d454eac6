package com.dravitro.smartalarm.io;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This client relies on GSON for Java object/JSON mapping.
 */
public class HttpJsonClient {

    private static final String TAG = HttpJsonClient.class.getSimpleName();
    private static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * One OkHttpClient per instance, reused for every call made through it.
     */
    private final OkHttpClient client;

    public HttpJsonClient() {
        this.client = new OkHttpClient();
    }

    /**
     * POSTs the payload as UTF-8 JSON and maps the reply to classType. The reply is parsed
     * whatever its status code.
     */
    public <T> T postJson(String url, String jsonPayload, Class<T> classType) throws IOException {
        RequestBody body = RequestBody.create(JSON_TYPE, jsonPayload);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        return executeRequest(request, classType);
    }

    /**
     * Executes the request and maps the JSON response payload to the given type.
     *
     * @param request A fully configured request.
     * @param type    The expected type of the response.
     */
    public <T> T executeRequest(Request request, Class<T> type) throws IOException {
        InputStream inputStream = null;
        try {
            com.squareup.okhttp.Response response = client.newCall(request).execute();
            inputStream = response.body().byteStream();

            Gson gson = new Gson();
            // Gson returns null for an empty body. Malformed JSON surfaces as a Gson runtime
            // exception, not as an IOException.
            return gson.fromJson(new InputStreamReader(inputStream), type);

        } finally {
            // The stream is closed even when mapping throws.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
