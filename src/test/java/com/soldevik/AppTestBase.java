package com.soldevik;

import static org.junit.Assert.assertTrue;

import com.soldevik.host.Host;
import com.soldevik.stub.StubBackend;
import com.soldevik.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/** Base of the job tests: a fresh stub backend and device per test, the app started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubBackend backend;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startDevice() throws IOException {
        backend = StubBackend.start(Integer.getInteger("stub.port", 8089));
        Host.boot();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Launches MainActivity as the launcher does and lets it settle. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        return controller.get();
    }

    /** Logs in through the app's own login request (the login screen itself is the account tests' job). */
    protected void logIn(String email, String password) {
        SoldevikApplication.getInstance().getServiceHelper().login(email, password);
        Host.settle();
        assertTrue(AuthManager.getInstance().isLoggedIn());
    }
}
