/*
 * Runs backend syncs through SyncSupport against the server object inherited from DeviceTest. It
 * checks what a sync sends and stores: device registration, queued tracking events, downloaded
 * message pages, trial bonuses and alarm sleep modes. SyncSupport.sync blocks until the adapter
 * reports its result, so the assertions run after the sync has finished.
 */
package com.dravitro.smartalarm.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SyncResult;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.settings.HtmlAppMessageContent;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.smartalarm.app.DeviceTest;
import com.dravitro.smartalarm.constants.SleepMode;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;

import org.junit.Test;

import java.io.File;

public class AccountSyncTest extends DeviceTest {

    /**
     * Builds a config over the app's default shared preferences, so each call reads the values
     * that are stored at that moment.
     */
    private BackendUserConfig config() {
        return new BackendUserConfig(PreferenceManager.getDefaultSharedPreferences(app));
    }

    @Test
    public void accountSyncRegistersSendsTheQueueAndStoresSettingsAndOffers() throws Exception {
        // An event queued before the sync must reach the server during it, as the first event the
        // server receives.
        UserAccountManager.getInstance().getCrmManager().trackEvent(307, "stop", new CrmTrackParam[0]);

        SyncResult result = SyncSupport.sync(SyncSupport.backendSync());

        assertFalse(result.hasError());
        assertEquals(1, server.devices.size());
        assertEquals(307, server.events.get(0).get("event_id").getAsInt());
        File page = new File(HtmlAppMessageContent.getRootDir(app), "page_music_v1/page_music_v1.html");
        assertTrue(page.exists());
    }

    @Test
    public void trialBonusIsOfferedThenAcceptedThroughItsDeepLink() throws Exception {
        SyncSupport.sync(SyncSupport.backendSync());
        // Takes the first customer key the server stored; the bonus offered to that customer must
        // be bonus_trial.
        String customer = server.attributes.keySet().iterator().next();
        assertEquals("bonus_trial", server.attributes.get(customer).get("bonus_available_id").get("string_value").getAsString());

        // A second sync with only the deep link enabled accepts the bonus. Afterwards the trial
        // must run more than two days from now, and the server must list the bonus as active.
        SyncSupport.sync(new SyncAdapter.SyncRequestBuilder()
                .enableDeepLink(Uri.parse("sportsalarm://background/trial-period/bonus_trial/accept-available")).build());

        Time inTwoDays = new Time();
        inTwoDays.set(System.currentTimeMillis() + 2 * 86_400_000L);
        assertTrue(config().getTrialPeriod().getExpirationDate().after(inTwoDays));
        assertEquals("bonus_trial", server.attributes.get(customer).get("bonus_active_id").get("string_value").getAsString());
    }

    @Test
    public void alarmsWhoseSleepModeIsNoLongerOfferedAreReset() throws Exception {
        Alarm alarm = AlarmContract.queryAlarms(app.getContentResolver(), AlarmContract.contentUri).get(0);
        Alarm full = new Alarm(alarm);
        // The alarm is switched to FULL before the sync, and the sync must set it back to
        // CALCULATED_ALARM.
        full.sleepMode.type = SleepMode.FULL;
        app.getContentResolver().update(full.getUri(), full.getChangedValues(alarm), null, null);

        SyncSupport.sync(SyncSupport.backendSync());

        assertEquals(SleepMode.CALCULATED_ALARM, AlarmContract.queryById(app.getContentResolver(), alarm.alarmId).sleepMode.type);
    }
}
