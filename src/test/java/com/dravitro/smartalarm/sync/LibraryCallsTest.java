/*
 * Calls the backend libraries directly, without a sync run, against the server object inherited
 * from DeviceTest. It covers single sign-on device and user calls, the cloud sync exchange through
 * a hand-written reader and writer, and the install referrer receiver. The last test checks the
 * framework's record of sync requests through Robolectric's ShadowContentResolver instead of
 * looking at the server.
 */
package com.dravitro.smartalarm.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.cloud.CloudManager;
import com.dravitro.cloud.io.SyncPayloadReader;
import com.dravitro.cloud.io.SyncPayloadWriter;
import com.dravitro.cloud.io.model.SyncPayloadItem;
import com.dravitro.cloud.io.model.SyncRequestHeader;
import com.dravitro.cloud.io.model.SyncResponseHeader;
import com.dravitro.smartalarm.app.DeviceTest;
import com.dravitro.smartalarm.app.InstallReferrerRoutingReceiver;
import com.dravitro.smartalarm.app.SmartAlarmApplication;
import com.dravitro.social.SsoManager;
import com.dravitro.social.io.model.SsoUserInfo;

import org.junit.Test;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LibraryCallsTest extends DeviceTest {

    @Test
    public void ssoRegistersAUserLogsInAndDeletesTheDevice() throws Exception {
        SsoManager sso = UserAccountManager.getInstance().getSsoManager();
        // The registered device id is used again for the user registration, both logins and the
        // deletion.
        String deviceId = sso.registerDevice("account-hash").deviceId;
        SsoUserInfo info = new SsoUserInfo("sleeper", "Sam", "Sam", "Sleeper", new Time(), "m",
                "sam@example.com", "Berlin", "DE", null);
        String userId = sso.registerUser(deviceId, info, "secret").id;

        assertEquals(userId, sso.login(deviceId, "sam@example.com", "secret").id);
        // A wrong password shows up as an IOException from login; if login returns instead, the
        // test fails.
        try {
            sso.login(deviceId, "sam@example.com", "wrong");
            fail("a wrong password must be refused");
        } catch (IOException expected) {
        }
        sso.deleteDevice(deviceId);
        // After the delete, the server holds no devices.
        assertTrue(server.devices.isEmpty());
    }

    @Test
    public void cloudSyncSendsItemsAndReadsTheRevisionBack() throws Exception {
        final List<Object> received = new ArrayList<>();
        // The endpoint points the cloud client at the server's /cloud/ path; the reader supplies
        // what is sent, and the writer collects what comes back, in order.
        CloudManager.Builder builder = new CloudManager.Builder(app).setEndpoint(server.base + "/cloud/");
        builder.setReader(new SyncPayloadReader() {
            // Makes readPayload return one item on its first call and null on every call after
            // that.
            private boolean sent;

            @Override
            public SyncRequestHeader readHeader() {
                SyncRequestHeader header = new SyncRequestHeader();
                // Sending revision 0 with one item must bring back revision 1 and the same item
                // data.
                header.revisionNumber = "0";
                return header;
            }

            @Override
            public SyncPayloadItem readPayload() {
                if (sent) return null;
                sent = true;
                SyncPayloadItem item = new SyncPayloadItem();
                item.contentId = "alarm";
                item.data = "{\"hour\":7}";
                return item;
            }
        });
        builder.setWriter(new SyncPayloadWriter() {
            @Override
            public void writeHeader(SyncResponseHeader header) {
                received.add(header.revisionNumber);
            }

            @Override
            public void writePayload(SyncPayloadItem item) {
                // Null items are skipped, so received holds the header's revision first and the
                // item's data second.
                if (item != null) received.add(item.data);
            }
        });
        builder.build().execute();

        assertEquals("1", received.get(0));
        assertEquals("{\"hour\":7}", received.get(1));
    }

    @Test
    public void installReferrerIsHandedOnAndStartsASync() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(app, InstallReferrerRoutingReceiver.class).putExtra("referrer", "utm_source=test"));
        // The broadcast is only delivered when the main looper runs, so the looper is idled before
        // the sync request is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The framework status for the user's account and the app authority must show exactly one
        // sync request, with the sync_trophit extra set to true.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                UserAccountManager.getInstance().getUserAccount().account, SmartAlarmApplication.AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean("sync_trophit"));
    }
}
