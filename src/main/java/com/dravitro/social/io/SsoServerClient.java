/*
 * Builds one RestAdapter and creates both service proxies from it. Device and user calls therefore
 * share the endpoint, User-Agent header, JSON settings, 304 handling and logging level.
 */
package com.dravitro.social.io;

import com.dravitro.social.io.factories.RestAdapterFactory;

import retrofit.RestAdapter;

public class SsoServerClient {

    public final DeviceService deviceService;
    public final UserService userService;

    public SsoServerClient(String endpoint, String userAgent, boolean logEnabled) {
        RestAdapter restAdapter = RestAdapterFactory.create(endpoint, userAgent, logEnabled);

        deviceService = restAdapter.create(DeviceService.class);
        userService = restAdapter.create(UserService.class);
    }
}
