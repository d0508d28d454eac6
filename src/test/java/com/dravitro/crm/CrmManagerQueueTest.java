/*
 * Checks how CrmManager queues tracked events and profile updates in its SQLite store, and what
 * pushRequests does with them. Each test builds a manager against a loopback endpoint: either port
 * 9, where a login cannot connect, or a local HttpServer that answers every request with 304. The
 * tests read the queue directly from DbHelper's database through CrmRequestTypedContract to see
 * which requests remain after a push.
 */
package com.dravitro.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import com.dravitro.crm.db.DbHelper;
import com.dravitro.crm.db.contract.CrmRequestTypedContract;
import com.dravitro.crm.io.NotModifiedException;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CrmManagerQueueTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private CrmManager manager() {
        // Port 9 on loopback: nothing listens there, so every login fails.
        return manager(9);
    }

    private CrmManager manager(int port) {
        return new CrmManager.Builder(context).setAppId("app").setGcmSenderId("1")
                .setEndpoint("http://127.0.0.1:" + port).build();
    }

    @Test
    public void requestsAreQueuedByPriorityAndKeptWhenLoginFails() {
        CrmManager crm = manager();
        crm.trackEvent(307, "stop", new CrmTrackParam[0]);
        crm.setUserAttribute("total_sleeps", 3L);

        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        // The profile update was queued after the event, yet it loads first, so loading follows a
        // priority rather than the order of queuing.
        assertEquals("update_profile", CrmRequestTypedContract.loadRequest(db).type);
        try {
            // With nothing listening on port 9, the login fails and pushRequests throws
            // IOException.
            crm.pushRequests();
            fail("no server: the login must fail");
        } catch (IOException expected) {
        }
        // Both requests must still be stored after the failed push: one row of each type, which
        // sum to 2.
        assertEquals(2, CrmRequestTypedContract.fetchRequests(db, new CrmRequestTypedContract.SimpleFetcher(), "track_event", 0)
                + CrmRequestTypedContract.fetchRequests(db, new CrmRequestTypedContract.SimpleFetcher(), "update_profile", 0));
    }

    @Test
    public void aNotModifiedAnswerFailsThePushAsAnIoError() throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reads back for the endpoint.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A 304 with length -1 sends headers only and no body, so the login answer carries
                // no session.
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
            }
        });
        server.start();
        CrmManager crm = manager(server.getAddress().getPort());
        crm.trackEvent(307, "stop", new CrmTrackParam[0]);
        try {
            crm.pushRequests();
            fail("a 304 login gives no session");
        } catch (NotModifiedException expected) {
        } finally {
            // Stopping in finally frees the port whether or not the expected exception came; 0
            // means it waits for no open exchange.
            server.stop(0);
        }
    }

    @Test
    public void emptyQueueSendsNothing() throws IOException {
        CrmManager crm = manager();
        // The call returns normally, although a login to port 9 would fail as in the first test,
        // so an empty queue reaches no login.
        crm.pushRequests();
        assertNull(CrmRequestTypedContract.loadRequest(new DbHelper(context).getWritableDatabase()));
    }
}
