/*
 * Runs single sign-on operations against a server: registering and deleting a device, registering
 * a user, and logging in either by email and password or by a Facebook access token. A Builder
 * collects the sender id and either a ready server client or the endpoint to make one. from()
 * builds one shared instance on first use. Each operation checks its arguments, gathers device
 * details through the retrievers made in the constructor, sends a request through the shared
 * server client and unwraps the typed response.
 */
package com.dravitro.social;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dravitro.social.app.DeviceInfoRetriever;
import com.dravitro.social.app.FacebookAdvertisingInfoRetriever;
import com.dravitro.social.app.GoogleAdvertisingInfoRetriever;
import com.dravitro.social.io.SsoServerClient;
import com.dravitro.social.io.model.SsoDevice;
import com.dravitro.social.io.model.SsoUser;
import com.dravitro.social.io.model.SsoUserInfo;
import com.dravitro.social.io.request.DeleteDeviceSsoRequest;
import com.dravitro.social.io.request.LoginByFacebookInfoSsoRequest;
import com.dravitro.social.io.request.LoginSsoRequest;
import com.dravitro.social.io.request.RegisterDeviceSsoRequest;
import com.dravitro.social.io.request.RegisterUserSsoRequest;
import com.dravitro.social.io.response.LoginByFacebookInfoSsoResponse;
import com.dravitro.social.io.response.LoginSsoResponse;
import com.dravitro.social.io.response.RegisterDeviceSsoResponse;
import com.dravitro.social.io.response.RegisterUserSsoResponse;
import com.dravitro.social.model.DeviceInfo;
import com.dravitro.social.model.GoogleAdvertisingInfo;

import java.io.IOException;
import java.util.Locale;

public class SsoManager {
    private static final String TAG = "SsoManager";

	/**
	 * The shared instance, created by the first call to from and never replaced.
	 */
	private static SsoManager singleton = null;

	private final SsoServerClient serverClient;
    private final DeviceInfoRetriever deviceInfoRetriever;
    private final GoogleAdvertisingInfoRetriever googleAdvertisingInfoRetriever;
    private final FacebookAdvertisingInfoRetriever facebookAdvertisingInfoRetriever;

	/**
	 * The constructor is private, so instances come only through Builder.build; the sender id goes
	 * to the Google advertising retriever.
	 */
	private SsoManager(Context context, String gcmSenderId, SsoServerClient serverClient) {
        this.serverClient = serverClient;
        deviceInfoRetriever = new DeviceInfoRetriever(context);
        googleAdvertisingInfoRetriever = new GoogleAdvertisingInfoRetriever(context, gcmSenderId);
        facebookAdvertisingInfoRetriever = new FacebookAdvertisingInfoRetriever(context);
	}

	/**
	 * Builds an instance only while none exists. Once one is set, later calls return it and never
	 * build the builder passed in, so that builder's settings are ignored.
	 */
	public static SsoManager from(Builder manageBuilder) {
		if (singleton == null) {
			synchronized (SsoManager.class) {
				if (singleton == null) {
					singleton = manageBuilder.build();
				}
			}
		}
		return singleton;
	}

    public SsoDevice registerDevice(String accountHash) throws IOException {
        // The log line is written only when the tag is loggable at INFO.
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Performing device registration");
        }
        // TextUtils.isEmpty rejects both null and a zero-length string, and the check runs before
        // any device data is gathered or any request is sent.
        if (TextUtils.isEmpty(accountHash)) {
            throw new IllegalArgumentException("Empty accountHash");
        }

        // Device details use the locale current at call time, not one fixed when the manager was
        // built.
        DeviceInfo deviceInfo = new DeviceInfo(deviceInfoRetriever, Locale.getDefault());
        GoogleAdvertisingInfo googleAdvertisingInfo = googleAdvertisingInfoRetriever.retrieve();
        String facebookAdvertisingId = facebookAdvertisingInfoRetriever.retrieve();

        // The device details, both advertising identifiers and the account hash travel in one
        // request, and the generic response is cast to the device-registration type to read the
        // new device.
        RegisterDeviceSsoResponse register_response = (RegisterDeviceSsoResponse)
                new RegisterDeviceSsoRequest(deviceInfo, accountHash, facebookAdvertisingId, googleAdvertisingInfo)
                        .execute(serverClient);

        return register_response.getSsoDevice();
    }

    public void deleteDevice(String deviceId) throws IOException {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Performing device deletion");
        }
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("Empty deviceId");
        }
        // Any response is discarded; the call signals success only by returning without an
        // exception.
        new DeleteDeviceSsoRequest(deviceId).execute(serverClient);
    }

    public SsoUser registerUser(String deviceId, SsoUserInfo userInfo, String password) throws IOException  {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Performing authorization by user credentials");
        }
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("Empty deviceId");
        }
        // userInfo only has to be non-null here; its own fields are not checked before sending.
        if (userInfo == null) {
            throw new IllegalArgumentException("Empty email");
        }
        if (TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Empty password");
        }

        DeviceInfo deviceInfo = new DeviceInfo(deviceInfoRetriever, Locale.getDefault());

        RegisterUserSsoResponse register_response = (RegisterUserSsoResponse)
                new RegisterUserSsoRequest(deviceInfo, deviceId, userInfo, password).execute(serverClient);
        return register_response.getSsoUser();
    }

    /**
     * Same flow as registerUser, but all three credentials must be non-empty strings.
     */
    public SsoUser login(String deviceId, String email, String password) throws IOException  {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Performing authorization by user credentials");
        }
        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("Empty deviceId");
        }
        if (TextUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Empty email");
        }
        if (TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Empty password");
        }

        DeviceInfo deviceInfo = new DeviceInfo(deviceInfoRetriever, Locale.getDefault());

        LoginSsoResponse login_response = (LoginSsoResponse)
                new LoginSsoRequest(deviceInfo, deviceId, email, password).execute(serverClient);
        return login_response.getSsoUser();
    }

    /**
     * No password is needed, because the access token stands in for credentials; the response
     * still yields the same SsoUser type as the other logins.
     */
    public SsoUser loginByFacebookInfo(String deviceId, String accessToken) throws IOException  {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Performing user authorization by facebook accessToken");
        }

        if (TextUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("Empty deviceId");
        }
        if (TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("Empty accessToken");
        }

        DeviceInfo deviceInfo = new DeviceInfo(deviceInfoRetriever, Locale.getDefault());

        LoginByFacebookInfoSsoResponse login_facebook_response = (LoginByFacebookInfoSsoResponse)
                new LoginByFacebookInfoSsoRequest(deviceInfo, deviceId, accessToken).execute(serverClient);
        return login_facebook_response.getSsoUser();
    }

	/**
	 * Gathers the settings for the one SsoManager; only the first builder handed to from is ever
	 * built.
	 */
	public static class Builder {

		private final Context appContext;
		private String gcmSenderId;
		private String endpoint;
		private String userAgent;
		private boolean debug;
        private SsoServerClient serverClient;

		/**
		 * Starts building of a new SsoManager instance.
		 *
		 * @param context
		 *            Android context.
		 */
		public Builder(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("Context must not be null.");
			}
			// Keeps the application context rather than the caller's, because the manager it
			// builds is held in a static field.
			this.appContext = context.getApplicationContext();
		}

		public Builder setEndpoint(String endpoint) {
			this.endpoint = endpoint;
			return this;
		}

		public Builder setGcmSenderId(String gcmSenderId) {
			this.gcmSenderId = gcmSenderId;
			return this;
		}

		public Builder setUserAgent(String userAgent) {
			this.userAgent = userAgent;
			return this;
		}

        /**
         * A client given through setServerClient takes precedence, and the endpoint, user agent
         * and debug flag are then unused. Otherwise the endpoint is required and a new client is
         * made from those three, with a null user agent passed through as it is.
         */
        private SsoServerClient getServerClient() {
            SsoServerClient serverClient = this.serverClient;
            if (serverClient == null) {
                if (endpoint == null) {
                    throw new IllegalArgumentException("Endpoint may not be null.");
                }
                serverClient = new SsoServerClient(endpoint, userAgent, debug);
            }
            return serverClient;
        }

        public Builder setServerClient(SsoServerClient serverClient) {
            this.serverClient = serverClient;
            return this;
        }

		public Builder setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public SsoManager build() {

			// The sender id is checked before the server client is resolved, so a builder missing
			// both fails on the sender id first; an empty string is rejected as well as null.
			if (TextUtils.isEmpty(gcmSenderId)) {
				throw new IllegalArgumentException("GCM sender id may not be null.");
			}

			return new SsoManager(appContext, gcmSenderId, getServerClient());
		}
	}
}
