package com.dravitro.smartalarm.app;

import android.accounts.Account;
import android.app.Application;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.CrmManager;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.social.SsoManager;

/**
 * Builds the backend once per process: the CRM and SSO clients on the servers named by the
 * settings, and the account that the sync adapter serves.
 */
public class SmartAlarmApplication extends Application {

    /**
     * The app's content provider, which every sync batch writes to.
     */
    public static final String AUTHORITY = "com.dravitro.smartalarm.googleplay.free";

    @Override
    public void onCreate() {
        super.onCreate();
        CrmManager crmManager = CrmManager.from(new CrmManager.Builder(this)
                .setAppId(getString(R.string.crm_app_id))
                .setGcmSenderId(getString(R.string.gcm_sender_id))
                .setEndpoint(getString(R.string.crm_endpoint)));
        SsoManager ssoManager = SsoManager.from(new SsoManager.Builder(this)
                .setGcmSenderId(getString(R.string.gcm_sender_id))
                .setEndpoint(getString(R.string.sso_endpoint)));
        Account account = new Account(getString(R.string.app_name), getString(R.string.account_type));
        UserAccountManager.init(this, account, AUTHORITY, ssoManager, crmManager).setAccountSyncable(AUTHORITY);
    }
}
