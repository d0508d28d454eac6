/*
 * Assembles the Retrofit RestAdapter used by CrmServerClient: a Gson converter from GsonFactory,
 * an OkHttp client, an optional User-Agent header, full or no logging, and an error handler. The
 * handler turns an HTTP 304 reply into NotModifiedException and passes every other error through
 * unchanged. The three-argument create supplies the default Gson and forwards to the four-argument
 * one.
 */
package com.dravitro.crm.io.factories;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravitro.crm.io.NotModifiedException;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class RestAdapterFactory {

    /**
     * Note the parameter order changes between overloads: here isLoggable comes before userAgent,
     * and in the other overload after it.
     */
    public static RestAdapter create(String endpoint, boolean isLoggable, String userAgent) {
        Gson gson = GsonFactory.create();
        return create(gson, endpoint, userAgent, isLoggable);
    }

    public static RestAdapter create(Gson gson, String endpoint, final String userAgent, boolean isLoggable) {
        // RequestInterceptor.NONE adds nothing to requests.
        final RequestInterceptor defaultInterceptor = RequestInterceptor.NONE;

        // Only send a User-Agent header when one is given
        RequestInterceptor userAgentInterceptor;
        // TextUtils.isEmpty is true for both null and "", so neither adds a header.
        if (TextUtils.isEmpty(userAgent)) {
            userAgentInterceptor = defaultInterceptor;
        } else {
            // Captures the final userAgent and adds it to every request this adapter makes.
            userAgentInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("User-Agent", userAgent);
                }
            };
        }

        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient())
                .setRequestInterceptor(userAgentInterceptor)
                .setErrorHandler(new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError retrofitError) {
                        Response response = retrofitError.getResponse();
                        // getResponse is null when no HTTP reply arrived, such as on a network
                        // failure, so those errors skip the 304 check.
                        if (response != null && response.getStatus() == 304) {
                            // Keeps the original RetrofitError as the cause.
                            return new NotModifiedException(retrofitError);
                        }
                        // All other statuses and failures are returned as the RetrofitError
                        // itself.
                        return retrofitError;
                    }
                })
                .setLogLevel(isLoggable ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                .build();
    }
}
