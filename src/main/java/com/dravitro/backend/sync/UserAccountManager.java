/*
 * Holds the one account-wide UserAccount and runs the setup and sync steps for it against the
 * platform account manager, the SSO service, the CRM and the cloud engine. The steps depend on one
 * another in order: setAccountSyncable creates the account hash, registerDevice turns that hash
 * into an SSO device id, and loginByFacebookInfo needs that device id to obtain a user id.
 * retrieveFacebookInfo then stores the Facebook profile and authorizes the user at the CRM. Every
 * step that changes a UserAccount field commits all fields back to the account manager right away.
 * Each CRM or cloud call is skipped when that manager is null.
 */
package com.dravitro.backend.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.cloud.CloudManager;
import com.dravitro.cloud.io.EngineException;
import com.dravitro.crm.CrmManager;
import com.dravitro.crm.io.factories.GsonFactory;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.crm.io.model.CrmUserInfo;
import com.dravitro.crm.io.model.CrmUserSetting;
import com.dravitro.crm.io.request.GetUserAttributesCrmRequest;
import com.dravitro.crm.io.request.GetUserSettingsCrmRequest;
import com.dravitro.social.SsoManager;
import com.dravitro.social.app.FacebookUserInfoRetriever;
import com.dravitro.social.io.model.SsoDevice;
import com.dravitro.social.io.model.SsoUser;
import com.dravitro.social.io.model.SsoUserInfo;

import java.io.IOException;
import java.util.UUID;

import retrofit.RetrofitError;

public class UserAccountManager {
    private static final String TAG = UserAccountManager.class.getSimpleName();
    /**
     * Set only by init; getInstance returns null until init has run once.
     */
    private static UserAccountManager INSTANCE = null;
    private final String languageCode;
    private final SharedPreferences prefs;
    private final Gson gson;
    private final FacebookUserInfoRetriever facebookUserInfoRetriever;
    private final AccountManager accountManager;

    private final UserAccount userAccount;
    private final CrmManager crmManager;
    private final SsoManager ssoManager;
    private final CloudManager cloudManager;

    /**
     * Gives the language of the current configuration locale, or an empty string when no locale is
     * set; toCrmUserInfo sends it as the CRM language.
     */
    private static String getLanguageCode(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.locale == null ? "" : config.locale.getLanguage();
    }

    /**
     * Loads the stored account data first so the CRM manager receives credentials before any
     * request. Those credentials use the SSO user id with type "user" when one is stored,
     * otherwise the device id with type "device".
     */
    public UserAccountManager(Context context, Account account,
                              String authority, SsoManager ssoManager,
                              CrmManager crmManager, CloudManager cloudManager) {
        this.ssoManager = ssoManager;
        this.cloudManager = cloudManager;
        this.languageCode = getLanguageCode(context);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.gson = GsonFactory.create();
        this.facebookUserInfoRetriever = new FacebookUserInfoRetriever();
        this.accountManager = AccountManager.get(context);

        userAccount = new UserAccount(account, authority, accountManager, gson);
        if (crmManager != null) {
            crmManager.setCredentials(userAccount.getCrmCredentials());
        }
        this.crmManager = crmManager;
    }

    /**
     * Returns singleton class instance
     */
    public static UserAccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * Double-checked creation: only the first call builds the instance, and later calls ignore
     * their arguments and return it unchanged. The cloud manager is always passed as null here, so
     * on this instance sync does nothing and getCloudManager returns null.
     */
    public static UserAccountManager init(Context context, Account account, String authority, SsoManager ssoManager, CrmManager crmManager) {
        if (INSTANCE == null) {
            synchronized (UserAccountManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UserAccountManager(context, account, authority, ssoManager, crmManager, null);
                }
            }
        }
        return INSTANCE;
    }

    public boolean isSyncActive() {
        return ContentResolver.isSyncActive(userAccount.account, userAccount.authority);
    }

    public boolean isSyncPending() {
        return ContentResolver.isSyncPending(userAccount.account, userAccount.authority);
    }

    /**
     * extras must not be null, since its key set is read for the log line. The manual flag is put
     * first and extras are copied over it, so a SYNC_EXTRAS_MANUAL value in extras takes
     * precedence.
     */
    public void requestSync(Bundle extras) {
        Log.i(TAG, "requestSync(" + userAccount.account + ", " + userAccount.authority + ", " + (extras.keySet().size() == 0 ? "null/empty" : extras) + ")");
        final Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putAll(extras);
        ContentResolver.requestSync(userAccount.account, userAccount.authority, bundle);
    }

    public void cancelSync() {
        Log.i(TAG, "cancelSync(" + userAccount.account + ", " + userAccount.authority + ")");
        ContentResolver.cancelSync(userAccount.account, userAccount.authority);
    }

    public CrmManager getCrmManager() {
        return crmManager;
    }

    public SsoManager getSsoManager() {
        return ssoManager;
    }

    public CloudManager getCloudManager() {
        return cloudManager;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    /**
     * The empty-hash branch runs only until a hash has been committed. It creates a random UUID
     * hash, adds the account without a password, and commits so that registerDevice can find the
     * hash. A false result from addAccountExplicitly is only left unlogged.
     */
    public void setAccountSyncable(String authority) {
        Log.i(TAG, "Performing set account syncable");
        if (TextUtils.isEmpty(userAccount.accountHash)) {
            userAccount.accountHash = UUID.randomUUID().toString();

            if (accountManager.addAccountExplicitly(userAccount.account, null, null)) {
                Log.i(TAG, "Added account to account manager.");
            }
            userAccount.commit(accountManager, gson);
        }
        android.accounts.Account account = userAccount.account;
        // Runs on every call and uses the authority argument, which need not match the authority
        // stored in the account.
        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setSyncAutomatically(account, authority, true);
    }

    public void registerDevice() throws IOException {
        Log.i(TAG, "Performing device registration");

        // A device that is already registered is only re-authorized at the CRM. Its customer id is
        // not refreshed on this path.
        if (!TextUtils.isEmpty(userAccount.ssoDeviceId)) { // Check if the device is ready
            if (crmManager != null) {
                try {
                    crmManager.authorizeDevice(userAccount.ssoDeviceId, userAccount.crmCustomerId);
                }
                catch (RetrofitError retrofitError) {
                    Log.e(TAG, "Error invoking request to web sever", retrofitError);
                }
            }

            Log.i(TAG, "Found ssoDeviceId, bail.");
            return;
        }

        // Without a hash from setAccountSyncable there is nothing to register with, so the method
        // returns without any SSO call.
        if (TextUtils.isEmpty(userAccount.accountHash)) { // Check if the account has been initialized
            Log.i(TAG, "Empty accountHash, bail.");
            return;
        }

        SsoDevice ssoDevice = ssoManager.registerDevice(userAccount.accountHash);
        userAccount.ssoDeviceId = ssoDevice.deviceId;
        // The device id is committed before the CRM call, so a CRM failure cannot lose it.
        userAccount.commit(accountManager, gson);

        if (crmManager != null) {
            try {
                crmManager.authorizeDevice(userAccount.ssoDeviceId, userAccount.crmCustomerId);
                // The customer id the CRM manager holds after authorization replaces the stored
                // one and is committed. RetrofitError is logged and swallowed, so the method does
                // not throw for CRM errors. IOException from the SSO call still propagates.
                userAccount.crmCustomerId = crmManager.getCustomerId();
                userAccount.commit(accountManager, gson);
            }
            catch (RetrofitError retrofitError) {
                Log.e(TAG, "Error invoking request to web sever", retrofitError);
            }
        }
    }

    public void loginByFacebookInfo() throws IOException {
        Log.i(TAG, "Performing user authorization by facebook accessToken");

        // Needs the device id set by registerDevice; without it, or without a Facebook access
        // token, the method returns and leaves the user id unchanged.
        if (TextUtils.isEmpty(userAccount.ssoDeviceId)) { // Check if the device is ready
            Log.i(TAG, "Empty ssoDeviceId, bail.");
            return;
        }

        final String accessToken = FacebookUserInfoRetriever.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            Log.i(TAG, "Not found facebook accessToken, bail.");
            return;
        }

        SsoUser ssoUser = ssoManager.loginByFacebookInfo(userAccount.ssoDeviceId, accessToken);
        // Only the stored account is updated here; the credentials given to the CRM manager in the
        // constructor are not rebuilt.
        userAccount.ssoUserId = ssoUser.id;
        userAccount.commit(accountManager, gson);
    }

    public void retrieveFacebookInfo() throws IOException {
        Log.i(TAG, "Retrieve facebook user info");

        // user info already stored: only re-authorize at the CRM
        if (userAccount.ssoUserInfo != null) {
            if (crmManager != null) {
                try {
                    crmManager.authorizeUser(userAccount.ssoUserId, toCrmUserInfo(userAccount.ssoUserInfo), userAccount.crmCustomerId);
                }
                catch (RetrofitError retrofitError) {
                    Log.e(TAG, "Error invoking request to web sever", retrofitError);
                }
            }

            Log.i(TAG, "Found ssoUserInfo, bail.");
            return;
        }

        // check for facebook accessToken
        if (TextUtils.isEmpty(FacebookUserInfoRetriever.getAccessToken())) {
            Log.i(TAG, "Not found facebook accessToken, bail.");
            return;
        }

        SsoUserInfo ssoUserInfo = facebookUserInfoRetriever.retrieve();
        // A null result stores nothing, so the next call tries Facebook again.
        if (ssoUserInfo != null) {
            userAccount.ssoUserInfo = ssoUserInfo;
            userAccount.commit(accountManager, gson);

            if (crmManager != null) {
                try {
                    // The stored profile is converted with toCrmUserInfo; afterwards the customer
                    // id reported by the CRM manager is committed, just as in registerDevice.
                    crmManager.authorizeUser(userAccount.ssoUserId, toCrmUserInfo(userAccount.ssoUserInfo), userAccount.crmCustomerId);
                    userAccount.crmCustomerId = crmManager.getCustomerId();
                    userAccount.commit(accountManager, gson);
                }
                catch (RetrofitError retrofitError) {
                    Log.e(TAG, "Error invoking request to web sever", retrofitError);
                }
            }
        }
    }

    public void pushCrmRequests() throws IOException {
        if (crmManager != null) {
            crmManager.pushRequests();
        }
    }

    public void fetchUserAttributes() throws IOException {
        if (crmManager != null) {
            // Passes an empty key array to the CRM. On success, the returned attributes are
            // written into a fresh BackendUserConfig built from the preferences and applied back
            // to them.
            crmManager.fetchUserAttributes(new String[0], new GetUserAttributesCrmRequest.Callback() {
                @Override
                public void onRequestSuccess(CrmUserAttribute[] serverAttrs) {
                    final BackendUserConfig config = new BackendUserConfig(prefs);
                    config.setUserAttributes(serverAttrs);
                    config.apply(prefs);
                }

                @Override
                public void onRequestFailure(int code, String errorMessage) {
                    // Failures are only logged, with a null tag, and nothing in the preferences
                    // changes.
                    Log.e(null, code + ": " + errorMessage);
                }
            });
        }
    }

    public void fetchUserSetting() throws IOException {
        if (crmManager != null) {
            crmManager.fetchUserSetting(new GetUserSettingsCrmRequest.Callback() {
                @Override
                public void onRequestSuccess(CrmUserSetting[] serverSettings) {
                    final BackendUserConfig config = new BackendUserConfig(prefs);
                    // Settings are stored the same way as attributes, with gson passed so the
                    // config can serialize them.
                    config.setUserSettings(serverSettings, gson);
                    config.apply(prefs);
                }

                @Override
                public void onRequestFailure(int code, String errorMessage) {
                    Log.e(null, code + ": " + errorMessage);
                }
            });
        }
    }

    public void syncResources(Context context) {
        new BackendUserConfig(prefs).offers.syncAppMsgFiles(context);
    }

    public boolean updateUserAttributes() throws IOException {
        if (crmManager != null) {
            // The config computes the pending attribute operations from the preferences. Only a
            // non-empty result is sent, and only then is true returned; it returns false when
            // there is no CRM manager or nothing to send.
            CrmUserAttributeOp[] updates = new BackendUserConfig(prefs).updateUserAttributes();
            if (updates.length > 0) {
                crmManager.saveUserAttributes(updates);
                return true;
            }
        }
        return false;
    }

    public boolean handleDeepLink(Uri uri) throws IOException {
        if (crmManager != null) {
            // Same contract as updateUserAttributes, but the operations come from the deep link
            // URI.
            CrmUserAttributeOp[] updates = new BackendUserConfig(prefs).handleDeepLink(uri);
            if (updates.length > 0) {
                crmManager.saveUserAttributes(updates);
                return true;
            }
        }
        return false;
    }

    public void performCheckpointEvent(AbstractUiCheckpointEvent event) {
        new BackendUserConfig(prefs).offers.performCheckpointEvent(event);
    }

    /**
     * Runs the cloud engine only when a cloud manager was given, which init never does.
     */
    public void sync() throws IOException, EngineException {
        if (cloudManager != null) {
            cloudManager.execute();
        }
    }

    private CrmUserInfo toCrmUserInfo(SsoUserInfo ssoUserInfo) {
        // A null or empty nick becomes "" for the CRM user constructor. The other profile fields
        // are copied as they are, and the language comes from the device locale read at
        // construction rather than from the Facebook data.
        CrmUserInfo crmUserInfo = new CrmUserInfo(TextUtils.isEmpty(ssoUserInfo.nick) ? "" : ssoUserInfo.nick);
        crmUserInfo.firstname = ssoUserInfo.firstName;
        crmUserInfo.lastname = ssoUserInfo.lastName;
        crmUserInfo.email = ssoUserInfo.email;
        crmUserInfo.gender = ssoUserInfo.gender;
        crmUserInfo.birthday = ssoUserInfo.birthday;
        crmUserInfo.country = ssoUserInfo.country;
        crmUserInfo.lang = languageCode;
        return crmUserInfo;
    }

    /**
     * Prints only the stored account fields, not the state of the managers.
     */
    public void dump(IndentingPrintWriter writer) {
        userAccount.dump(writer);
    }
}
