/*
 * Queues CRM work (profile updates, attribute and settings fetches, tracked events, purchases) as
 * typed rows with a priority in a local SQLite table. pushRequests later drains that table through
 * the server client. authorizeDevice and authorizeUser choose between signup and login based on
 * the stored credentials. The session id those calls store is shared by pushRequests and the
 * immediate fetch paths, which log in again whenever it is empty. Queued track events are merged
 * into bulk requests before sending, and one instance per process is built through Builder and
 * from().
 */
package com.dravitro.crm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.dravitro.crm.app.DeviceInfoRetriever;
import com.dravitro.crm.app.GcmRegistrationRetriever;
import com.dravitro.crm.db.DbHelper;
import com.dravitro.crm.db.contract.CrmRequestTypedContract;
import com.dravitro.crm.db.domain.CrmRequestTyped;
import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.factories.GsonFactory;
import com.dravitro.crm.io.model.CrmKeyValue;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.crm.io.model.CrmUserInfo;
import com.dravitro.crm.io.model.CrmValueUpdateOp;
import com.dravitro.crm.io.request.CrmRequest;
import com.dravitro.crm.io.request.GetUserAttributesCrmRequest;
import com.dravitro.crm.io.request.GetUserSettingsCrmRequest;
import com.dravitro.crm.io.request.LoginCrmRequest;
import com.dravitro.crm.io.request.PurchaseItemCrmRequest;
import com.dravitro.crm.io.request.SignUpCrmRequest;
import com.dravitro.crm.io.request.TrackEventCrmRequest;
import com.dravitro.crm.io.request.TrackEventsBulkCrmRequest;
import com.dravitro.crm.io.request.UpdateProfileCrmRequest;
import com.dravitro.crm.io.response.CrmResponse;
import com.dravitro.crm.io.response.LoginCrmResponse;
import com.dravitro.crm.io.response.SignUpCrmResponse;

import java.io.IOException;
import java.util.ArrayList;

public class CrmManager {

    private static final String TAG = "CrmManager";
    /**
     * Process-wide instance; the first Builder passed to from() decides its configuration.
     */
    private static CrmManager singleton = null;

    private final Gson gson;
    private final DbHelper dbHelper;
    private final CrmServerClient serverClient;
    private final GcmRegistrationRetriever gcmRegistrationRetriever;
    private final DeviceInfoRetriever deviceInfoRetriever;
    private final String appId;
    /**
     * Final, so it is updated in place through set(): after a successful signup or login, or
     * through setCredentials. Logins for queued and immediate requests use it whenever the session
     * id is empty.
     */
    private final CrmCredentials credentials;
    /**
     * Null or empty means there is no session. A failed login or a failed queued request sets it
     * to null, which forces a fresh login before the next send.
     */
    private String sessionId;

    /**
     * Credentials start with every field null, so a first authorizeDevice finds no login mode and
     * signs up.
     */
    private CrmManager(Context context, String appId, String gcmSenderId, CrmServerClient serverClient) {
        this.appId = appId;
        this.serverClient = serverClient;
        credentials = new CrmCredentials(null, null, null);
        deviceInfoRetriever = new DeviceInfoRetriever(context);
        gcmRegistrationRetriever = new GcmRegistrationRetriever(context, gcmSenderId);
        gson = GsonFactory.create();
        dbHelper = new DbHelper(context);
    }

    /**
     * Double-checked locking builds the instance once; later calls return it and ignore their
     * builder.
     */
    public static CrmManager from(Builder builder) {
        if (singleton == null) {
            synchronized (CrmManager.class) {
                if (singleton == null) {
                    singleton = builder.build();
                }
            }
        }
        return singleton;
    }

    /**
     * Drains the queue one request at a time until loadRequest returns null or a login leaves no
     * session. Rows are deleted only in the callbacks, and both success and failure delete the
     * row, so a rejected request is dropped rather than retried. A failure also clears the
     * session, so the next request logs in again. An exception thrown while sending ends the drain
     * and leaves the current row in the table.
     */
    public void pushRequests() throws IOException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            boolean processQueue = true;
            while (processQueue) {
                final CrmRequestTyped requestTyped = CrmRequestTypedContract.loadRequest(db);
                if (requestTyped != null) {
                    if (TextUtils.isEmpty(sessionId)) {
                        login(credentials);
                        if (TextUtils.isEmpty(sessionId)) {
                            processQueue = false;
                            continue;
                        }
                    }
                    // Track events are not sent individually here. All queued ones are folded into
                    // bulk requests and their rows deleted, and the loop then takes whatever
                    // loadRequest returns next.
                    if ("track_event".equals(requestTyped.type)) {
                        groupTrackEventCrmRequests(db, 20);
                        continue;
                    }
                    CrmRequest crmRequest = CrmRequest.build(gson, requestTyped.type, requestTyped.payload);
                    crmRequest.execute(serverClient, sessionId, new CrmRequest.CrmRequestCallback() {
                        @Override
                        public void onRequestSuccess(CrmResponse response) {
                            db.delete("request",
                                    "_id=?",
                                    new String[]{String.valueOf(requestTyped.id)});
                        }

                        @Override
                        public void onRequestFailure(int errorCode, String errorMessage) {
                            sessionId = null;
                            db.delete("request",
                                    "_id=?",
                                    new String[]{String.valueOf(requestTyped.id)});
                        }
                    });
                } else {
                    processQueue = false;
                }
            }
        }
    }

    /**
     * Moves every queued track_event row into bulk requests, batchSize at a time, and repeats
     * while a fetch fills the whole batch. With 45 queued and a batch of 20, the passes fetch 20,
     * 20 and 5 and save three bulk requests. With exactly 40, a third pass fetches 0 and saveBulk
     * does nothing. Each pass depends on saveBulk deleting the rows it bundled; otherwise the next
     * fetch would return them again.
     */
    private void groupTrackEventCrmRequests(SQLiteDatabase db, int batchSize) {
        final ArrayList<CrmRequestTyped> list = new ArrayList<CrmRequestTyped>(batchSize);
        int count;
        do {
            // The same list is reused on every pass, so it is emptied before the fetcher refills
            // it.
            list.clear();
            CrmRequestTypedContract.SimpleFetcher fetcher = new CrmRequestTypedContract.SimpleFetcher() {
                @Override
                public void onCrmOperationTyped(CrmRequestTyped operation) {
                    list.add(operation);
                }
            };
            count = CrmRequestTypedContract.fetchRequests(db, fetcher, "track_event", batchSize);

            saveBulk(list, db);
        } while (count == batchSize);
    }

    /**
     * Saves one bulk request and deletes the bundled rows inside one transaction, so they commit
     * together. If anything throws, endTransaction runs without setTransactionSuccessful and rolls
     * back, leaving the original events queued. Every entry is cast to TrackEventCrmRequest, so
     * the list must hold only track_event rows.
     */
    private void saveBulk(ArrayList<CrmRequestTyped> list, SQLiteDatabase db) {
        if (list != null && !list.isEmpty()) {
            try {
                db.beginTransaction();
                final ArrayList<TrackEventCrmRequest> trackEventCrmRequests = new ArrayList<TrackEventCrmRequest>(list.size());
                for (CrmRequestTyped crmRequestTyped : list) {
                    TrackEventCrmRequest trackEventCrmRequest = (TrackEventCrmRequest) CrmRequest.build(gson, crmRequestTyped.type, crmRequestTyped.payload);
                    trackEventCrmRequests.add(trackEventCrmRequest);
                }
                // The bulk request is stamped with the current time and saved with priority 15,
                // numerically between the 20 used for single events and the 10 used for the other
                // requests.
                TrackEventsBulkCrmRequest trackEventsBulkCrmRequest = new TrackEventsBulkCrmRequest(trackEventCrmRequests, System.currentTimeMillis());
                saveRequest(db, trackEventsBulkCrmRequest, 15);
                for (CrmRequestTyped crmRequestTyped : list) {
                    db.delete("request",
                            "_id=?",
                            new String[]{String.valueOf(crmRequestTyped.id)});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Copies the values into the held credentials without touching sessionId, so an existing
     * session stays in use until something clears it.
     */
    public void setCredentials(CrmCredentials newCredentials) {
        credentials.set(newCredentials);
    }

    public String getCustomerId() {
        return credentials.customerId;
    }

    /**
     * Does nothing when login mode is "user" with a non-empty login, so a device never replaces a
     * signed-in user. It signs up when no login mode is stored or the stored login differs from
     * the device id ignoring case; otherwise it logs in. Example: with stored mode "device" and
     * login "abc", id "ABC" gives a login and id "xyz" a signup.
     */
    public void authorizeDevice(String customDeviceId, String customerId) throws IOException {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Performing device authorization");
        }
        if (TextUtils.isEmpty(customDeviceId)) {
            throw new IllegalArgumentException("Empty deviceId");
        } else if (!"user".equalsIgnoreCase(credentials.loginMode)
                || TextUtils.isEmpty(credentials.login)) {
            boolean needToSignUp = TextUtils.isEmpty(credentials.loginMode) ||
                    !customDeviceId.equalsIgnoreCase(credentials.login);
            CrmCredentials crmCredentials = new CrmCredentials(customDeviceId, "device", customerId);
            // Country and language come from the device; the rest of the user info is left as the
            // constructor sets it.
            CrmUserInfo crmUserInfo = new CrmUserInfo("");
            crmUserInfo.country = deviceInfoRetriever.getCountryCode();
            crmUserInfo.lang = deviceInfoRetriever.getLanguageCode();
            authorize(crmCredentials, crmUserInfo, needToSignUp, false);
        }
    }

    /**
     * Runs whatever the current mode is. It signs up when coming from device mode, passing
     * fromDeviceLoginMode on to the signup request, or when the user id differs from the stored
     * login ignoring case. Example: with mode "user" and login "u1", id "U1" gives a login; with
     * mode "device" it is a signup flagged true.
     */
    public void authorizeUser(String userId, CrmUserInfo crmUserInfo, String customerId) throws IOException {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Performing user authorization");
        }
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("Empty userId");
        }
        boolean fromDeviceLoginMode = "device".equalsIgnoreCase(credentials.loginMode);
        boolean needToSignUp = fromDeviceLoginMode || !userId.equalsIgnoreCase(credentials.login);
        CrmCredentials crmCredentials = new CrmCredentials(userId, "user", customerId);
        authorize(crmCredentials, crmUserInfo, needToSignUp, fromDeviceLoginMode);
    }

    /**
     * Queues a SET for one attribute. The overloads differ only in value type, and nothing is sent
     * until pushRequests runs.
     */
    public void setUserAttribute(String key, String value) {
        CrmUserAttribute crmUserAttribute = new CrmUserAttribute(key, value);
        saveUserAttribute(CrmValueUpdateOp.SET, crmUserAttribute);
    }

    public void setUserAttribute(String key, double value) {
        CrmUserAttribute crmUserAttribute = new CrmUserAttribute(key, value);
        saveUserAttribute(CrmValueUpdateOp.SET, crmUserAttribute);
    }

    public void setUserAttribute(String key, long value) {
        CrmUserAttribute crmUserAttribute = new CrmUserAttribute(key, value);
        saveUserAttribute(CrmValueUpdateOp.SET, crmUserAttribute);
    }

    /**
     * Same as setUserAttribute, except it queues CrmValueUpdateOp.ADD instead of SET.
     */
    public void incUserAttribute(String key, String value) {
        CrmUserAttribute crmUserAttribute = new CrmUserAttribute(key, value);
        saveUserAttribute(CrmValueUpdateOp.ADD, crmUserAttribute);
    }

    public void incUserAttribute(String key, double value) {
        CrmUserAttribute crmUserAttribute = new CrmUserAttribute(key, value);
        saveUserAttribute(CrmValueUpdateOp.ADD, crmUserAttribute);
    }

    public void incUserAttribute(String key, long value) {
        CrmUserAttribute crmUserAttribute = new CrmUserAttribute(key, value);
        saveUserAttribute(CrmValueUpdateOp.ADD, crmUserAttribute);
    }

    public void saveUserAttribute(CrmValueUpdateOp op, CrmUserAttribute crmUserAttribute) {
        CrmUserAttributeOp crmUserAttributeOp = new CrmUserAttributeOp(op, crmUserAttribute);
        saveUserAttributes(new CrmUserAttributeOp[]{crmUserAttributeOp});
    }

    /**
     * All operations go into one profile update request, saved with priority 10.
     */
    public void saveUserAttributes(CrmUserAttributeOp[] crmUserAttributeOps) {
        UpdateProfileCrmRequest updateProfileCrmRequest =
                new UpdateProfileCrmRequest(deviceInfoRetriever, gcmRegistrationRetriever,
                        null, crmUserAttributeOps);
        saveRequest(updateProfileCrmRequest, 10);
    }

    public void fetchUserAttributes(String[] attributes) throws IOException {
        fetchUserAttributes(attributes, null);
    }

    /**
     * Without a listener, the request is queued like any other. With one, it is sent at once after
     * logging in if needed, and if no session can be obtained it is neither sent nor queued. The
     * listener goes to the request's constructor and execute gets no callback, so nothing here
     * deletes queue rows.
     */
    public void fetchUserAttributes(String[] attributes, GetUserAttributesCrmRequest.Callback callbackListener)
            throws IOException {
        GetUserAttributesCrmRequest getUserAttributesCrmRequest =
                new GetUserAttributesCrmRequest(attributes, callbackListener);
        if (callbackListener == null) {
            saveRequest(getUserAttributesCrmRequest, 10);
        } else {
            if (TextUtils.isEmpty(sessionId)) {
                login(credentials);
            }
            if (!TextUtils.isEmpty(sessionId)) {
                getUserAttributesCrmRequest.execute(serverClient, sessionId, null);
            }
        }
    }

    public void fetchUserSetting() throws IOException {
        fetchUserSetting(null);
    }

    /**
     * Asks for settings keyed by the device language code, queued or sent at once under the same
     * rules as fetchUserAttributes.
     */
    public void fetchUserSetting(GetUserSettingsCrmRequest.Callback callbackListener)
            throws IOException {
        CrmKeyValue[] keys = {new CrmKeyValue("lang", deviceInfoRetriever.getLanguageCode())};
        GetUserSettingsCrmRequest getUserSettingsCrmRequest = new GetUserSettingsCrmRequest(keys, callbackListener);
        if (callbackListener == null) {
            saveRequest(getUserSettingsCrmRequest, 10);
        } else {
            if (TextUtils.isEmpty(sessionId)) {
                login(credentials);
            }
            if (!TextUtils.isEmpty(sessionId)) {
                getUserSettingsCrmRequest.execute(serverClient, sessionId, null);
            }
        }
    }

    /**
     * Saved with priority 20; pushRequests later merges queued events into bulk requests instead
     * of sending them one by one.
     */
    public void trackEvent(int trackCode, String trackLabel, CrmTrackParam[] params) {
        TrackEventCrmRequest trackEventCrmRequest = new TrackEventCrmRequest(trackCode, trackLabel, params);
        saveRequest(trackEventCrmRequest, 20);
    }

    public void trackPurchase(String receipt, long amount, String currency) {
        PurchaseItemCrmRequest purchaseItemCrmRequest = new PurchaseItemCrmRequest(receipt, amount, currency);
        saveRequest(purchaseItemCrmRequest, 10);
    }

    /**
     * A successful signup takes both the session id and the customer id from the response, then
     * adopts the new credentials. A failed signup is only logged, leaving sessionId and
     * credentials as they were. Without signup, this is a plain login.
     */
    private void authorize(final CrmCredentials newCredentials, CrmUserInfo crmUserInfo,
                           boolean signup, boolean fromDeviceLoginMode) throws IOException {
        if (signup) {
            SignUpCrmRequest signUpCrmRequest =
                    new SignUpCrmRequest(appId, deviceInfoRetriever, gcmRegistrationRetriever, newCredentials,
                            crmUserInfo, null, System.currentTimeMillis(), fromDeviceLoginMode);
            signUpCrmRequest.execute(serverClient, null, new CrmRequest.CrmRequestCallback() {
                @Override
                public void onRequestSuccess(CrmResponse response) {
                    SignUpCrmResponse signUpCrmResponse = (SignUpCrmResponse) response;
                    sessionId = signUpCrmResponse.response.sessionId;
                    newCredentials.customerId = signUpCrmResponse.response.customerId;
                    credentials.set(newCredentials);
                }

                @Override
                public void onRequestFailure(int errorCode, String errorMessage) {
                    Log.e(null, errorMessage);
                }
            });
        } else {
            login(newCredentials);
        }
    }

    /**
     * No session id is passed, since logging in is what creates one. On success, the new session
     * and credentials are adopted; on failure, the session is cleared, which callers detect with
     * TextUtils.isEmpty.
     */
    private void login(final CrmCredentials newCredentials) throws IOException {
        LoginCrmRequest loginCrmRequest =
                new LoginCrmRequest(appId, deviceInfoRetriever, gcmRegistrationRetriever,
                        newCredentials, 0L);
        loginCrmRequest.execute(serverClient, null, new CrmRequest.CrmRequestCallback() {
            @Override
            public void onRequestSuccess(CrmResponse response) {
                final LoginCrmResponse loginCrmResponse = (LoginCrmResponse) response;
                sessionId = loginCrmResponse.response.sessionId;
                credentials.set(newCredentials);
            }

            @Override
            public void onRequestFailure(int errorCode, String errorMessage) {
                Log.e(null, errorMessage);
                sessionId = null;
            }
        });
    }

    private void saveRequest(CrmRequest crmRequest, int priority) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        saveRequest(db, crmRequest, priority);
    }

    /**
     * A null database skips the save, so the request is lost without any error.
     */
    private void saveRequest(SQLiteDatabase db, CrmRequest crmRequest, int priority) {
        if (db != null) {
            CrmRequestTypedContract.saveRequest(db, gson, crmRequest, priority);
        }
    }

    /**
     * Keeps only the application context, so the manager does not hold on to the Context the
     * caller passed in.
     */
    public static class Builder {
        final private Context appContext;

        public String appId;
        private String gcmSenderId;
        private String endpoint;
        private String userAgent;
        private boolean debug;

        private CrmServerClient serverClient;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            } else {
                this.appContext = context.getApplicationContext();
            }
        }

        /**
         * Throws IllegalArgumentException when neither a server client nor an endpoint was set.
         */
        public CrmManager build() {
            return new CrmManager(appContext, appId, gcmSenderId, getServerClient());
        }

        public Builder setAppId(String key) {
            this.appId = key;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * A client given to setServerClient takes precedence, leaving endpoint, user agent and
         * debug unused; otherwise a client is built from those three.
         */
        private CrmServerClient getServerClient() {
            CrmServerClient serverClient;
            if (this.serverClient == null) {
                if (endpoint == null) {
                    throw new IllegalArgumentException("Endpoint may not be null.");
                } else {
                    serverClient = new CrmServerClient(endpoint, userAgent, debug);
                }
            } else {
                serverClient = this.serverClient;
            }
            return serverClient;
        }

        public Builder setServerClient(CrmServerClient serverClient) {
            this.serverClient = serverClient;
            return this;
        }
    }
}
