package com.dravitro.smartalarm.app;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.dravitro.smartalarm.sync.SyncSupport;
import com.dravitro.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests of what runs on the device: the stand-in server is up, services run as Android runs them,
 * and the next test gets a fresh backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInServer server;

    @Before
    public void startDevice() throws Exception {
        server = SyncSupport.server(app);
        Device.setUp();
    }

    @After
    public void resetBackend() throws Exception {
        SyncSupport.resetBackend();
    }

    protected int count(Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
