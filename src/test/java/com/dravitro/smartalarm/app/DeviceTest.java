package com.dravitro.smartalarm.app;

import android.app.Application;

import com.dravitro.smartalarm.sync.SyncSupport;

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

    @Before
    public void startDevice() throws Exception {
        SyncSupport.server(app);
        Device.setUp();
    }

    @After
    public void resetBackend() throws Exception {
        SyncSupport.resetBackend();
    }
}
