/*
 * Builds the Retrofit RestAdapter shared by the SSO services. Gson converts bodies, OkHttp carries
 * the requests, an optional User-Agent header is attached to each request, and HTTP 304 errors
 * become NotModifiedException. The overload without a Gson argument supplies the default Gson from
 * GsonFactory.
 */
package com.dravitro.social.io.factories;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravitro.social.io.NotModifiedException;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class RestAdapterFactory {
    public static RestAdapter create (String endpoint, String userAgent, boolean logEnabled){
        return create(GsonFactory.create(), endpoint, userAgent, logEnabled);
    }

    public static RestAdapter create (Gson gson, String endpoint, String userAgent, boolean logEnabled){
        RequestInterceptor requestInterceptor = RequestInterceptor.NONE;

        // A null or empty user agent leaves requests without the custom header.
        if (!TextUtils.isEmpty(userAgent)){
            requestInterceptor = new RequestInterceptor(){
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
            .setRequestInterceptor(requestInterceptor)
            .setErrorHandler(new ErrorHandler() {
                @Override
                public Throwable handleError(RetrofitError cause) {
                    Response r = cause.getResponse();
                    // Errors with no response, such as network failures, pass through unchanged,
                    // as does every status other than 304.
                    if (r != null && r.getStatus() == 304) {
                        // It is a checked exception, so it reaches callers as itself only because
                        // the service methods declare it; a proxy that throws an undeclared
                        // checked exception wraps it in UndeclaredThrowableException.
                        return new NotModifiedException(cause);
                    }
                    return cause;
                }
            })
            .setLogLevel(logEnabled ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
            .build();
    }
}
