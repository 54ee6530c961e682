package com.ralvelor.sky.skysportstv.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.widget.ListView;

import com.ralvelor.sky.skysportstv.SSTVApplication;
import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.ralvelor.sky.skysportstv.model.Programme;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the screen tests: the replacement server on 127.0.0.1, the app pointed at it,
 * and waits that run the paused main looper.
 */
public class TestSupport {

    /**
     * Starts the replacement server, points the app at it, gives the device the phone-state
     * permission and OpenGL ES 2.0, and clears the screens' shared data.
     */
    public static ReplacementServer startServer() throws Exception {
        ReplacementServer server = ReplacementServer.start(0);
        System.setProperty("sstv.config.url", server.baseUrl() + "config");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // a phone that runs the app has OpenGL ES 2.0
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles);
        BaseActivity.channelArray = new ArrayList<Channel>();
        BaseActivity.channelIds = new String[0];
        BaseActivity.programmeListings = new HashMap<Integer, List<Programme>>();
        BaseActivity.serverTimeOffset = 0;
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the channel list shows its rows with now/next. */
    public static ListView waitForRows(ChannelListActivity activity) throws InterruptedException {
        final ListView list = (ListView) activity.findViewById(R.id.channel_list);
        waitUntil("rows with now/next", () -> list.getAdapter().getCount() > 0
                && ((Channel) list.getAdapter().getItem(0)).getNextProgram() != null);
        return list;
    }

    /** Launches the channel list and waits for its rows. */
    public static ChannelListActivity loadChannels() throws InterruptedException {
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        waitForRows(activity);
        return activity;
    }

    public static SSTVApplication app() {
        return (SSTVApplication) RuntimeEnvironment.getApplication();
    }

    /** Loads the hosts from the configuration URL. */
    public static SSTVApplication initializedApp() throws InterruptedException {
        final SSTVApplication app = app();
        app.initializeApp();
        waitUntil("hosts", () -> app.ssmtvHosts != null);
        return app;
    }

    /** Signs in on the server's form as a user would; returns the code of the redirect. */
    public static String signInCode(ReplacementServer server, String email, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + "login/submit").openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.getOutputStream().write(("username=" + URLEncoder.encode(email, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        String location = conn.getHeaderField("Location");
        conn.disconnect();
        return location.substring("skymobiletv://auth?code=".length());
    }

    /** Logs the application in with a fresh code for that account. */
    public static void logIn(ReplacementServer server, String email, String password) throws Exception {
        final SSTVApplication app = initializedApp();
        app.login(signInCode(server, email, password));
        waitUntil("login", () -> app.getNativeState() == SSTVApplication.State.LOGGED_IN);
    }
}
