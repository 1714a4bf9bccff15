package com.meldalix.vvtrip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldalix.vvtrip.custom.CustomApplication;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/stubserver), started once and set as
 * APICall's base URL through the vvtrip.api.url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The member seeded in stubs/stubserver/data.json: test / 123456. */
    protected static final int TEST_USER_ID = 1001;

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("vvtrip.api.url", server.apiUrl());
        }
    }

    /** Lets the main looper run (replies, animations, delayed posts) until the condition holds; fails after 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app state that a successful member_login of the seeded member leaves. */
    protected static void login() {
        CustomApplication.getInstance().setUserId(TEST_USER_ID);
        CustomApplication.getInstance().setLoginStatus(true);
    }
}
