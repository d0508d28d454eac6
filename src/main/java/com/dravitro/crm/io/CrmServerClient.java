/*
 * Builds a single RestAdapter and creates both service proxies from it, so they share the
 * endpoint, User-Agent header, logging level and 304 error handling.
 */
package com.dravitro.crm.io;

import com.dravitro.crm.io.factories.RestAdapterFactory;

import retrofit.RestAdapter;

public class CrmServerClient {
    public final CoreService coreService;
    public final UserService userService;

    public CrmServerClient(String endpoint, String userAgent, boolean isLoggable) {
        // The factory takes isLoggable before userAgent, the reverse of this constructor's order.
        RestAdapter restAdapter = RestAdapterFactory.create(
                endpoint,
                isLoggable,
                userAgent
        );

        this.coreService = restAdapter.create(CoreService.class);
        this.userService = restAdapter.create(UserService.class);
    }
}
