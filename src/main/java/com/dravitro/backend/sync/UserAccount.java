package com.dravitro.backend.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.crm.CrmCredentials;
import com.dravitro.social.io.model.SsoUserInfo;

import java.util.HashMap;

/**
 * Holds the user data stored with one account in the account manager. The fields are public and
 * mutable; changes only reach storage when commit is called.
 */
public class UserAccount {
    public final Account account;

    /**
     * Random account hash
     */
    public String accountHash;

    /**
     * Unique device id
     */
    public String ssoDeviceId;

    /**
     * Unique user id
     */
    public String ssoUserId;

    public SsoUserInfo ssoUserInfo;

    /**
     * Customer id
     */
    public String crmCustomerId;

    public final String authority;

    /**
     * Loads the stored user data of the account from the account manager.
     */
    public UserAccount(Account account, String authority, AccountManager am, Gson gson) {
        this.account = account;
        this.authority = authority;
        // A key that was never written loads as null. An empty accountHash marks an account that
        // has not been set up yet (see setAccountSyncable).
        accountHash = am.getUserData(account, Keys.ACCOUNT_HASH);
        ssoDeviceId = am.getUserData(account, Keys.SSO_DEVICE_ID);
        ssoUserId = am.getUserData(account, Keys.SSO_USER_ID);
        String strSsoUserInfo = am.getUserData(account, Keys.SSO_USER_INFO);
        // Absent or empty JSON leaves ssoUserInfo null, and callers read null as "user info not
        // retrieved yet".
        if (!TextUtils.isEmpty(strSsoUserInfo)) {
            ssoUserInfo = gson.fromJson(strSsoUserInfo, SsoUserInfo.class);
        } else {
            ssoUserInfo = null;
        }
        crmCustomerId = am.getUserData(account, Keys.CRM_CUSTOMER_ID);
    }

    /**
     * Return CrmCredentials, using the user id if present, otherwise the device id
     */
    public CrmCredentials getCrmCredentials() {
        // An empty user id counts the same as null. The type tag "user" or "device" tells the CRM
        // which id was sent, and the customer id is passed either way and may be null.
        return !TextUtils.isEmpty(ssoUserId)
                ? new CrmCredentials(ssoUserId, "user", crmCustomerId)
                : new CrmCredentials(ssoDeviceId, "device", crmCustomerId);
    }

    /**
     * Commit changes to the account manager.
     */
    public void commit(AccountManager am, Gson gson) {
        // Writes all five keys on every call, so a field that is null here is written as null too.
        // The key strings in Keys are the stored names, and renaming one makes existing accounts
        // lose that value.
        am.setUserData(account, Keys.ACCOUNT_HASH, accountHash);
        am.setUserData(account, Keys.SSO_DEVICE_ID, ssoDeviceId);
        am.setUserData(account, Keys.SSO_USER_ID, ssoUserId);
        // Stored as JSON so that the constructor can parse it back with a Gson instance.
        am.setUserData(account, Keys.SSO_USER_INFO, ssoUserInfo == null ? null : gson.toJson(ssoUserInfo));
        am.setUserData(account, Keys.CRM_CUSTOMER_ID, crmCustomerId);
    }

    @Override
    public String toString() {
        return "UserAccount{" +
                "account=" + account +
                ", accountHash='" + accountHash + '\'' +
                ", ssoDeviceId='" + ssoDeviceId + '\'' +
                ", ssoUserId='" + ssoUserId + '\'' +
                ", ssoUserInfo=" + ssoUserInfo +
                ", crmCustomerId='" + crmCustomerId + '\'' +
                ", authority='" + authority + '\'' +
                '}';
    }

    /**
     * Convert the user account data to a hash map.
     */
    public HashMap<String, String> asMetadata() {
        // ssoUserInfo is not included, and any value may be null.
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put(Keys.ACCOUNT_HASH, accountHash);
        metadata.put(Keys.SSO_DEVICE_ID, ssoDeviceId);
        metadata.put(Keys.SSO_USER_ID, ssoUserId);
        metadata.put(Keys.CRM_CUSTOMER_ID, crmCustomerId);
        return metadata;
    }

    /**
     * Dump the object to the writer
     */
    public void dump(IndentingPrintWriter pw) {
        // Indentation is raised for the fields and restored at the end, so nested dumps keep their
        // level.
        pw.println("UserAccount:");

        pw.increaseIndent();

        pw.printPairLn("account", account);
        pw.printPairLn("accountHash", accountHash);
        pw.printPairLn("ssoDeviceId", ssoDeviceId);
        pw.printPairLn("ssoUserId", ssoUserId);
        pw.printPairLn("ssoUserInfo", ssoUserInfo);
        pw.printPairLn("crmCustomerId", crmCustomerId);
        pw.printPairLn("authority", authority);

        pw.decreaseIndent();
    }

    /**
     * Private inner interface class for account keys
     */
    private interface Keys {
        /* The hash which is passed to the SSO server when registering a device. */
        String ACCOUNT_HASH = "account_hash";
        /* The device id which is issued by the SSO server */
        String SSO_DEVICE_ID = "sso_device_id";
        /* The user id which is issued by the SSO server */
        String SSO_USER_ID = "sso_user_id";
        /* The facebook user information */
        String SSO_USER_INFO = "sso_user_info";
        /* The CRM customer id */
        String CRM_CUSTOMER_ID = "crmCustomerId";
    }
}
