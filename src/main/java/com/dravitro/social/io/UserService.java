/*
 * Declares the user-account endpoints that Retrofit turns into blocking HTTP calls against the
 * adapter's endpoint. Request and response bodies pass through the shared Gson, so field names
 * travel in lower_case_with_underscores. A 304 reply is thrown as NotModifiedException.
 */
package com.dravitro.social.io;

import com.dravitro.social.io.request.LoginByFacebookInfoSsoRequest;
import com.dravitro.social.io.request.LoginSsoRequest;
import com.dravitro.social.io.request.RegisterUserSsoRequest;
import com.dravitro.social.io.response.LoginByFacebookInfoSsoResponse;
import com.dravitro.social.io.response.LoginSsoResponse;
import com.dravitro.social.io.response.RegisterUserSsoResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * User service. User account related endpoints.
 */
public interface UserService {

    @POST("/user/register")
    public RegisterUserSsoResponse register(@Body RegisterUserSsoRequest request) throws NotModifiedException;

    @POST("/user/login")
    public LoginSsoResponse login(@Body LoginSsoRequest request) throws NotModifiedException;

    @POST("/user/login_facebook")
    public LoginByFacebookInfoSsoResponse loginByFacebookInfo(@Body LoginByFacebookInfoSsoRequest request) throws NotModifiedException;

    /**
     * Takes no request object and returns nothing.
     */
    @POST("/user/logout")
    public void logout() throws NotModifiedException;

    /**
     * Shares the /user/info path with getUserInfo; only the HTTP method differs.
     */
    @POST("/user/info")
    public void updateUserInfo() throws NotModifiedException;

    @GET("/user/info")
    public void getUserInfo() throws NotModifiedException;
}
