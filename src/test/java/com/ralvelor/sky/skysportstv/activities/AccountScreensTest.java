/*
 * Robolectric tests that drive the login, info, help and in-app browser screens against a
 * ReplacementServer started before each test and stopped after it. The WebView is stood in for by
 * calling its client's shouldOverrideUrlLoading with hand-made URLs, and results are handed
 * between screens with receiveResult, so each test walks the screens in the order a user would.
 * Outcomes that arrive asynchronously, such as toasts, dialogs and started screens, are polled
 * with waitUntil rather than checked once. Dialog checks read the most recently created
 * AlertDialog, so each one relies on the expected dialog being the last one shown.
 */
package com.ralvelor.sky.skysportstv.activities;

import static com.ralvelor.sky.skysportstv.activities.TestSupport.initializedApp;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.loadChannels;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.logIn;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.signInCode;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.startServer;
import static com.ralvelor.sky.skysportstv.activities.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvelor.sky.skysportstv.Constants;
import com.ralvelor.sky.skysportstv.SSTVApplication;
import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.ralvelor.sky.skysportstv.google.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Login, the info screen, the help screen and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * A new server instance for every test, so switches such as setAuthFailing cannot carry over
     * into the next test.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Throws a ClassCastException if the id is not a TextView and a NullPointerException if the
     * layout lacks it.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no dialog exists yet; String.valueOf turns a missing message into the text
     * "null" instead of throwing, so waitUntil polls keep running until the right dialog appears.
     */
    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Hands the login page's redirect to the screen, as the WebView would. */
    private static void redirect(LoginActivity login, String code) {
        // assertTrue requires the client to claim the URL (return true), so a redirect the screen
        // ignores fails here instead of as a later timeout.
        WebView web = (WebView) login.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "skymobiletv://auth?code=" + code));
    }

    @Test
    public void loginRoundTripAndRefusedOrFailingCodes() throws Exception {
        final SSTVApplication app = initializedApp();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A freshly set-up login screen has loaded the configured login host before any redirect
        // arrives.
        assertEquals(app.ssmtvHosts.loginHost, shadowOf((WebView) login.findViewById(R.id.webView)).getLastLoadedUrl());

        // a code the server never issued: refused (9300), the page reloads
        redirect(login, "not-a-code");
        // Polled because the refused code is only known after the exchange with the server
        // completes.
        waitUntil("refusal toast", () -> "We are unable to authenticate your user, please login again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(SSTVApplication.State.LOGGED_OUT, app.getNativeState());

        // the auth server fails (9000): retry dialog 37
        server.setAuthFailing(true);
        // The credentials are valid; only the failing auth server makes this attempt end in the
        // retry dialog.
        redirect(login, signInCode(server, "packs@example.com", "packs-pass"));
        waitUntil("retry dialog", () -> login.getString(R.string.auth_server_dialog_title).equals(latestDialogMessage()));
        // The retry dialog keeps the login screen open for another attempt.
        assertFalse(login.isFinishing());
        // Switched back off before the next redirect so the same account can then succeed.
        server.setAuthFailing(false);

        // A fresh code from signInCode for this attempt.
        redirect(login, signInCode(server, "packs@example.com", "packs-pass"));
        waitUntil("login", login::isFinishing);
        assertEquals(SSTVApplication.State.LOGGED_IN, app.getNativeState());
        assertEquals("packs@example.com", app.getUserInfo().email);
        assertEquals(Constants.ClientType.PACKS, app.getUserInfo().clientType);
        // The packs account owns the pack1 monthly subscription after login.
        assertTrue(app.userOwnsSubscription("com.sky.sstv.google.monthly.subscription.pack1"));
        // No request is left marked as ongoing once the round trip ends.
        assertFalse(app.isRequestAlreadyOngoing());
    }

    /** Logged out, the first channel row, the info screen, sign in with that account: hands the results back. */
    private void signInFromRow(ChannelListActivity channels, String email, String password) throws Exception {
        // A fresh view for position 0 is built from the adapter and its row clicked, rather than
        // the row currently on screen.
        ListView list = (ListView) channels.findViewById(R.id.channel_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.channel_row).performClick();
        IntentForResult toInfo = shadowOf(channels).getNextStartedActivityForResult();
        // Request code 5 is the code a logged-out row click uses to open the info screen.
        assertEquals(5, toInfo.requestCode);
        final InfoActivity info = Robolectric.buildActivity(InfoActivity.class, toInfo.intent).setup().get();
        info.findViewById(R.id.sign_in_layout).performClick();
        // The login screen is started asynchronously after the sign-in click, hence the poll
        // before consuming it.
        waitUntil("login screen", () -> shadowOf(info).peekNextStartedActivityForResult() != null);
        IntentForResult toLogin = shadowOf(info).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
        redirect(login, signInCode(server, email, password));
        waitUntil("login", login::isFinishing);
        // Passes the login screen's own result code back to the info screen, as the framework
        // would on return; the info screen is then expected to finish itself.
        shadowOf(info).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), null);
        assertTrue(info.isFinishing());
        // Forwards the info screen's result to the channel list, which decides from it between a
        // dialog and the player.
        shadowOf(channels).receiveResult(toInfo.intent, shadowOf(info).getResultCode(), null);
    }

    @Test
    public void signingInFromABlockedChannel() throws Exception {
        // Logged out at this point, so the first row opens the info screen.
        final ChannelListActivity channels = loadChannels();
        // an account without the channel: the info screen closes and dialog 9 shows
        signInFromRow(channels, "lima@example.com", "lima-pass");
        assertEquals(channels.getString(R.string.base_subscription_required), latestDialogMessage());

        // an account with it: the info screen closes and the player opens for that channel
        TestSupport.app().logout();
        signInFromRow(channels, "packs@example.com", "packs-pass");
        // The player is started asynchronously after the result is handled.
        waitUntil("player", () -> shadowOf(channels).peekNextStartedActivityForResult() != null);
        IntentForResult player = shadowOf(channels).getNextStartedActivityForResult();
        assertEquals(VideoPlayerActivity.class.getName(), player.intent.getComponent().getClassName());
        // 101 is the channel of the first row.
        assertEquals(101, player.intent.getIntExtra("channelId", -1));
    }

    @Test
    public void infoRowsFollowTheClientTypeAndSignInOut() throws Exception {
        initializedApp();
        // Built with no intent, unlike the info screen reached from a channel row.
        final Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // logged out: handled as lima packs, sign in and sign up offered
        assertEquals(info.getString(R.string.sub_lima_pack1_name), text(info, R.id.subscription1_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.sign_in_layout).getVisibility());
        info.findViewById(R.id.sign_in_layout).performClick();
        waitUntil("login screen", () -> shadowOf(info).peekNextStartedActivityForResult() != null);
        IntentForResult signIn = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Request code 4 opens the login screen from the info screen.
        assertEquals(4, signIn.requestCode);
        // Clears the recorded starts so the peek below can only see the sign-up page.
        shadowOf(info).clearNextStartedActivities();
        info.findViewById(R.id.sign_up_layout).performClick();
        waitUntil("sign-up page", () -> shadowOf(info).peekNextStartedActivity() != null);
        Intent signUp = shadowOf(info).getNextStartedActivity();
        assertEquals(server.baseUrl() + "login/signup/skysportstv", signUp.getStringExtra("extra_url"));
        assertTrue(signUp.getBooleanExtra("extra_isForSignUp", false));
        // The device id passed to the sign-up page matches generateDeviceID for this application.
        assertEquals(SSTVApplication.generateDeviceID(info.getApplication()), signUp.getStringExtra("extra_device_id"));

        logIn(server, "packs@example.com", "packs-pass");
        // A new info screen is built because the one above was set up while logged out.
        Activity packs = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(packs.getString(R.string.sub_pack1_name), text(packs, R.id.subscription1_text));
        // pack1 is marked subscribed and pack2 is not, matching what the packs account owns.
        assertEquals(View.VISIBLE, packs.findViewById(R.id.subscription1_subscribed).getVisibility());
        assertEquals(View.GONE, packs.findViewById(R.id.subscription2_subscribed).getVisibility());
        assertEquals("Sign out from packs@example.com", text(packs, R.id.sign_out_txt));

        packs.findViewById(R.id.sign_out_layout).performClick();
        // Confirms the sign-out question; idling the main looper then runs the work the
        // confirmation posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.ClientType.UNKNOWN, TestSupport.app().getUserInfo().clientType);
        // The same screen, not a new one, switches its rows back to the logged-out layout.
        assertEquals(View.VISIBLE, packs.findViewById(R.id.sign_in_layout).getVisibility());
        assertEquals(packs.getString(R.string.sub_lima_pack1_name), text(packs, R.id.subscription1_text));
    }

    @Test
    public void helpLinkAboutAndMenu() throws Exception {
        SSTVApplication app = initializedApp();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.faq_layout).performClick();
        Intent page = shadowOf(help).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        // The FAQ page lives under the configured content host.
        assertEquals(app.ssmtvHosts.contentHost + "android/html/faqs.html", page.getStringExtra("extra_url"));
        // Opens a real connection to check the server answers the FAQ URL with 200.
        assertEquals(200, ((HttpURLConnection) new URL(page.getStringExtra("extra_url")).openConnection()).getResponseCode());

        help.findViewById(R.id.about_layout).performClick();
        assertEquals("SSMTV V1.0  BSkyB \u00a9", latestDialogMessage());

        // The menu's info item starts the info screen and closes the help screen.
        help.onOptionsItemSelected(new RoboMenuItem(R.id.menu_info));
        assertEquals(InfoActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }

    @Test
    public void browserUrlRules() throws Exception {
        SSTVApplication app = initializedApp();
        // The extras the browser reads: the page to load, its title, whether it is for sign-up and
        // the device id.
        Intent intent = new Intent().putExtra("extra_url", app.ssmtvHosts.loginHost).putExtra("extra_title", "Sign up")
                .putExtra("extra_isForSignUp", true).putExtra("extra_device_id", "device-1");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = (WebView) browser.findViewById(R.id.web_view);
        // The device id extra is sent as the clientDeviceId header with the page load.
        assertEquals("device-1", shadowOf(web).getLastAdditionalHttpHeaders().get("clientDeviceId"));
        assertEquals("Sign up", text(browser, R.id.title));

        // sign-in links become sign-up links
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, app.ssmtvHosts.loginHost);
        // Following the login host from the sign-up browser loads the sign-up page instead.
        assertEquals(server.baseUrl() + "login/signup/skysportstv", shadowOf(web).getLastLoadedUrl());

        // mailto without a mail app: dialog 16
        shadowOf(app).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com");
        assertEquals(browser.getString(R.string.base_no_mail_app), latestDialogMessage());

        // the end of sign-up reopens the login screen, which welcomes the new user (dialog 15)
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://sstv.mobile-tv.brand.example/skytvservice/mobile/iphone/subscription/recommendbuy?territory=UK");
        assertTrue(browser.isFinishing());
        IntentForResult login = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(4, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("justSignedUp", false));
        // Activity checking is turned off before the login screen is built so its own starts do
        // not throw.
        shadowOf(app).checkActivities(false);
        Robolectric.buildActivity(LoginActivity.class, login.intent).setup();
        // Built from the browser's intent, whose justSignedUp extra makes the login screen welcome
        // the new user.
        assertEquals(browser.getString(R.string.sign_up_success_content), latestDialogMessage());
    }
}
