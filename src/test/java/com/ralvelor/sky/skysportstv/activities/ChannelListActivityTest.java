/*
 * Robolectric tests of the channel list screen's start-up against a ReplacementServer: the list
 * with its now/next rows and thumbnails, a service that is down, hosts nobody answers, a refused
 * phone-state permission and a server clock ahead of the device. Tests start their own server
 * where they need one; tearDown stops it and closes the raw socket server of the clock test,
 * null-checking both since not every test creates them. Assertions read the screen's views and the
 * static BaseActivity fields channelArray, programmeListings and serverTimeOffset, and compare
 * rows with listings fetched straight from the server's service/listings endpoint.
 */
package com.ralvelor.sky.skysportstv.activities;

import static com.ralvelor.sky.skysportstv.activities.TestSupport.startServer;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.waitForRows;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.ralvelor.sky.skysportstv.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Start-up and the channel list against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListActivityTest {

    /**
     * Null in tests that never start a server.
     */
    private ReplacementServer server;
    /**
     * Only the clock test opens it; its close also ends that test's accept loop.
     */
    private ServerSocket skewed;

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        if (skewed != null) skewed.close();
    }

    private ChannelListActivity launch() {
        return Robolectric.buildActivity(ChannelListActivity.class).setup().get();
    }

    /**
     * Fetches the listings JSON for comma-separated channel ids; the object is keyed by channel id
     * and try-with-resources closes the stream.
     */
    private static JSONObject listings(ReplacementServer server, String ids) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "service/listings?channels=" + ids).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void launchShowsChannelsWithNowAndNext() throws Exception {
        server = startServer();
        ChannelListActivity activity = launch();
        final ListView list = waitForRows(activity);

        // The server offers four channels.
        assertEquals(4, list.getAdapter().getCount());
        // a device with OpenGL ES 2.0: the loading dialog 25 (not 17), gone once the listings arrived
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(loading.isShowing());
        // Entries 0 and 1 of channel 101's listing are what the row shows as now and next.
        JSONArray onAir = listings(server, "101").getJSONArray("101");
        final View row = list.getAdapter().getView(0, null, list);
        assertEquals(onAir.getJSONObject(0).getString("name"), ((TextView) row.findViewById(R.id.now)).getText().toString());
        assertEquals(activity.getString(R.string.next) + " " + onAir.getJSONObject(1).getString("name"),
                ((TextView) row.findViewById(R.id.next)).getText().toString());
        // logged out: no channel is allowed, the rows are grey
        assertFalse(((Channel) list.getAdapter().getItem(0)).isAllowedForStreaming());
        // Only the first listing entry is live.
        assertTrue(BaseActivity.programmeListings.get(101).get(0).isLive());
        assertFalse(BaseActivity.programmeListings.get(101).get(1).isLive());
        // the thumbnail arrives through the image loader and its cache
        final String thumb = server.baseUrl() + "thumbs/101.png";
        // Polled because the image loader decodes on its executor and sets the bitmap from a
        // UI-thread callback, only if the view's tag still equals the URL.
        waitUntil("thumbnail", () -> ((ImageView) row.findViewById(R.id.channel_thumb)).getDrawable() != null);
        assertTrue(ImageLoader.cache.containsKey(thumb));
    }

    @Test
    public void serviceDownShowsDialog11() throws Exception {
        server = startServer();
        server.setServiceDown(true);
        final ChannelListActivity activity = launch();
        waitUntil("service down dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.base_service_down).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // No channels are stored when the service is down.
        assertEquals(0, BaseActivity.channelArray.size());
        // OK leaves no loading dialog behind, and the load-failure text shows
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted before the dialogs are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Every dialog ever shown, loading dialogs included, must be closed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_fail_txt).getVisibility());
    }

    @Test
    public void unreachableHostsShowTheLoadingFailText() throws Exception {
        // Starting and then stopping a server leaves its addresses with nothing answering.
        startServer().stop();
        final ChannelListActivity activity = launch();
        waitUntil("loading fail text", () -> activity.findViewById(R.id.loading_fail_txt).getVisibility() == View.VISIBLE);
        // The loading bar is hidden once the failure text shows.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_bar).getVisibility());
        assertEquals(0, BaseActivity.channelArray.size());
    }

    /** Refusing the phone-state permission: dialog 24, whose OK closes the app; no pause crashes. */
    @Test
    public void refusedPermissionClosesTheApp() throws Exception {
        server = startServer();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<ChannelListActivity> refused = Robolectric.buildActivity(ChannelListActivity.class).setup();
        ChannelListActivity activity = refused.get();
        // Answers the screen's own request by replaying its request code and permissions with a
        // denial.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.base_permission_refused), shadowOf(dialog).getMessage().toString());
        // Home while the dialog is up, back again, then OK
        refused.pause().stop().restart().resume();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // 202 is the result code the screen sets when closing over the refusal.
        assertEquals(202, shadowOf(activity).getResultCode());
        refused.pause().stop().destroy();

        // a later launch with the permission granted tears down on pause: the open quick action closes
        ActivityController<ChannelListActivity> granted = Robolectric.buildActivity(ChannelListActivity.class);
        // Granted before setup, so this launch gets past the permission check and loads rows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ListView list = waitForRows(granted.setup().get());
        // The more button of a row opens the quick-action popup.
        list.getAdapter().getView(0, null, list).findViewById(R.id.more_btn).performClick();
        PopupWindow quickAction = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(quickAction.isShowing());
        // Pausing alone must dismiss the popup.
        granted.pause();
        assertFalse(quickAction.isShowing());
    }

    /** A service whose clock runs 3 h ahead: the offset comes from the Date header, "now" follows it. */
    @Test
    public void dateHeaderSetsTheServerTimeOffset() throws Exception {
        server = startServer();
        // a raw socket server: the JDK's HttpServer always writes its own Date header
        skewed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final String base = "http://127.0.0.1:" + skewed.getLocalPort() + "/";
        new Thread(() -> {
            while (!skewed.isClosed()) {
                try (Socket socket = skewed.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    // The request line's second token is the path; a connection closed before a
                    // line arrives throws and is swallowed below.
                    String path = reader.readLine().split(" ")[1];
                    byte[] body;
                    if (path.equals("/config")) {
                        // The config points every host back at this proxy, so each later request
                        // of the app passes through it and gets the skewed Date header.
                        body = ("{\"contentHost\":\"" + base + "content/\",\"streamServiceHost\":\"" + base
                                + "service/\",\"loginHost\":\"" + base + "login/\"}").getBytes("UTF-8");
                        // Drains the request headers up to the blank line before answering.
                        while (reader.readLine().length() > 0) { }
                    } else {
                        // Other paths are forwarded to the replacement server with the client's
                        // headers copied over, each split at its first colon.
                        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path.substring(1)).openConnection();
                        for (String line; (line = reader.readLine()).length() > 0; ) {
                            conn.setRequestProperty(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
                        }
                        try (InputStream in = conn.getInputStream()) {
                            body = in.readAllBytes();
                        }
                    }
                    OutputStream out = socket.getOutputStream();
                    // Date is the current UTC time plus three hours in RFC 1123 form;
                    // Content-Length and Connection: close tell the client where the body ends.
                    out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + body.length + "\r\nDate: "
                            + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(3))
                            + "\r\n\r\n").getBytes("ISO-8859-1"));
                    out.write(body);
                } catch (Exception e) {
                    // closed by tearDown
                }
            }
        }).start();
        // Set before launch so the app fetches its configuration from the proxy's /config.
        System.setProperty("sstv.config.url", base + "config");

        ListView list = waitForRows(launch());
        // 3 * 3600 * 1000 = 10,800,000 ms; the 61 s tolerance allows for the header's whole-second
        // precision and the time the test takes.
        long threeHours = 3 * 3600 * 1000L;
        assertTrue("offset " + BaseActivity.serverTimeOffset, Math.abs(BaseActivity.serverTimeOffset - threeHours) < 61000);
        // the row's "now" is the programme on air at the server's time, not at the local time
        long serverNow = System.currentTimeMillis() + BaseActivity.serverTimeOffset;
        JSONArray all = listings(server, "101").getJSONArray("101");
        String expected = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            // Durations are in minutes, so a programme with start 0 and duration 30 covers [0,
            // 1,800,000) ms; when several match, the last one wins.
            if (p.getLong("start") <= serverNow && serverNow < p.getLong("start") + p.getLong("duration") * 60000) {
                expected = p.getString("name");
            }
        }
        assertEquals(expected, ((Channel) list.getAdapter().getItem(0)).getNowProgram());
        List<?> rows = BaseActivity.programmeListings.get(101);
        // The first stored listing entry is the programme on air at the server's time.
        assertEquals(expected, rows.get(0).toString());
    }
}
