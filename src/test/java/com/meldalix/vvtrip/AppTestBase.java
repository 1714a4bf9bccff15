/*
 * Shared Robolectric harness for the app's screen tests. A static ApiServer is started once per
 * JVM, and its URL is published through the vvtrip.api.url system property. Subclasses then open
 * activities, run the paused main looper with waitUntil, switch the shadow network on and off, and
 * call the server directly through api and page. The login helpers write the user id and login
 * flag straight into the CustomApplication singleton, which the screens read when they open. The
 * server is shared by all test classes, so data one test writes stays visible to later ones.
 */
package com.meldalix.vvtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldalix.vvtrip.custom.CustomApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        // Every subclass runs this @BeforeClass, and the null check makes the server start only
        // once. The property is set right after the start so that screens opened later read this
        // server's URL.
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("vvtrip.api.url", server.apiUrl());
        }
    }

    /** Lets the main looper run (replies, animations, delayed posts) until the condition holds; fails after 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time. The condition is checked before any idling, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            // Each round advances the main looper's clock by 50 ms, which runs posted and delayed
            // work. The 5 ms sleep lets the threads that handle HTTP replies post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Turns the device's network off or back on, as CommonTools.isNetworkAvailable sees it. */
    protected static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null as the active network info reads as no network; on installs a connected Wi-Fi
        // network.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets the main looper run until the loading overlay (LoadingView's dialog) is closed. */
    protected static void waitForLoadingToClose() {
        // Takes the most recently shown dialog to be the loading overlay.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Turns the network back on for a screen opened offline and starts the screen again, as a user coming back to
     * it would (its onStart runs again); lets replies come in for a second, then checks that the offline view stays.
     */
    protected static void startAgainOnline(ActivityController<? extends Activity> openedOffline) {
        network(true);
        // Walks the whole lifecycle back to resumed, so onRestart and onStart run again.
        openedOffline.pause().stop().restart().start().resume();
        long end = System.currentTimeMillis() + 1000;
        // Idles the looper for one wall-clock second, so a reply started by the restart is handled
        // before the check.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(View.VISIBLE, openedOffline.get().findViewById(R.id.network_unavailable_layout).getVisibility());
    }

    protected static CustomApplication app() {
        return CustomApplication.getInstance();
    }

    protected static <T extends Activity> T open(Class<T> type) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // laid out and its onCreate work has begun.
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the given one just started, with the intent it used. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the recorded intent, so one started activity can be
        // followed only once. The assert fails when the screen started a different class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return open(expected, next);
    }

    protected static String text(View root, int id) {
        // The view must be a TextView or a subclass such as EditText or Button, or the cast
        // throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        // Searches from the decor view, so any id in the window is found.
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** One API call to the stand-in server, as another client would make it. */
    protected static JSONObject api(String method, Object... keyValues) throws Exception {
        JSONObject body = new JSONObject().put("method", method);
        // Arguments alternate key and value. For example, api("m", "a", 1) posts
        // {"method":"m","a":1}; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        // A plain HTTP POST of the JSON body on the test thread, made outside the app's own
        // networking, so it needs no looper.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiUrl()).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws IOException on an error status, so a failed call ends the test.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The web page at the URL, asked as a WebView asks it (spaces escaped); fails unless it answers 200. */
    protected static String page(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a member of the test's own (password abc123), so that other tests' data don't mix in, and logs it in. */
    protected static int loginNewMember(String username) throws Exception {
        // The register reply carries the new id under items.userid. The login state is set
        // directly instead of through the login screen.
        int userid = api("member_register", "username", username, "password", "abc123").getJSONObject("items").getInt("userid");
        app().setUserId(userid);
        app().setLoginStatus(true);
        return userid;
    }

    /** The app state that a successful member_login of the seeded member leaves. */
    protected static void login() {
        // No server call is made; only the two values in the application change.
        app().setUserId(TEST_USER_ID);
        app().setLoginStatus(true);
    }
}
