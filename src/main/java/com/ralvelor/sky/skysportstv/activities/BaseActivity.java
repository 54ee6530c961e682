/*
 * Base class for the app's screens. It keeps the channel list, channel ids and programme listings
 * in static fields shared by every screen, and it drives channel start-up. startChannel either
 * sends the user to the info screen or shows the starting dialog and asks the application to set
 * the channel up; event 5000 then dismisses that dialog and either opens the player or reports the
 * failure. UpdateEPGTask fetches listings in the background and works out each channel's current
 * and next programme by the server-corrected clock. CheckBlackListAsyncTask checks the device
 * before sign-in or sign-up, and numbered dialogs are built in onCreateDialog for showDialog.
 */
package com.ralvelor.sky.skysportstv.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.ralvelor.sky.skysportstv.SSTVApplication;
import com.ralvelor.sky.skysportstv.analytics.Omniture;
import com.ralvelor.sky.skysportstv.google.R;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.ralvelor.sky.skysportstv.model.Programme;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of every screen: the channel list and listings shared by the screens, the SSTV event
 * handling they fall back on, channel start-up, the common dialogs and the options menu.
 */
public class BaseActivity extends Activity implements SSTVApplication.OnSSTVEventListener {

    private static final String TAG = "BaseActivity";

    /** Channels of the service, in the order it lists them. */
    public static ArrayList<Channel> channelArray = new ArrayList<Channel>();
    /** Ids of channelArray, as the listings request names them. */
    public static String[] channelIds = new String[0];
    /** Channel id to its programmes, first the one on air. */
    public static HashMap<Integer, List<Programme>> programmeListings = new HashMap<Integer, List<Programme>>();

    /** Server time minus local time, in ms (from the Date header of the channel list). */
    protected static long serverTimeOffset = 0;

    /**
     * The application object, set in onCreate; the session, hosts and player are held there.
     */
    protected SSTVApplication application;
    protected AppEventsLogger facebookLogger;

    /** Found in the layout by setContentView; stand-alone views until a layout has them. */
    protected ProgressBar loadingBar;
    protected TextView loadingFailTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (SSTVApplication) getApplication();
        facebookLogger = AppEventsLogger.newLogger(this);
        // These placeholders ensure showLoadingFailMsg and clearLoadingDialog never find null
        // views.
        loadingBar = new ProgressBar(this);
        loadingFailTxt = new TextView(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // A layout without these ids keeps the stand-alone views, which are attached to no window,
        // so changing their visibility shows nothing.
        View bar = findViewById(R.id.loading_bar);
        if (bar instanceof ProgressBar) {
            loadingBar = (ProgressBar) bar;
        }
        View failTxt = findViewById(R.id.loading_fail_txt);
        if (failTxt instanceof TextView) {
            loadingFailTxt = (TextView) failTxt;
        }
    }

    // ------------------------------------------------------------------ events

    /**
     * Base handling of SSTV events: 5000 (channel set up) opens the player for the requested
     * channel, or shows the failure.
     *
     * @return true when the event was consumed
     */
    @Override
    public boolean onSSTVEvent(int id, int code) {
        if (id == 5000) {
            try {
                // dismissDialog throws when dialog 27 was never shown, for example when the set-up
                // was started elsewhere; the exception is ignored.
                dismissDialog(27);
            } catch (Exception e) {
            }
            if (code == 200) {
                Channel channel = application.getRequestedChannel();
                // A cancel set during set-up, or a cleared requested channel, ends here: the
                // player is not opened and the controls come back.
                if (!application.isCancelPlayer() && channel != null) {
                    Intent intent = new Intent(this, VideoPlayerActivity.class);
                    intent.putExtra("channelId", channel.getId());
                    // Request code 3 marks the player's result.
                    startActivityForResult(intent, 3);
                } else {
                    enableClicks();
                }
            } else {
                Log.e(TAG, "Channel set-up failed: " + code);
                // -2 gets the network message; any other code, 403 for example, is put into the
                // set-up failure text.
                new AlertDialog.Builder(this)
                        .setTitle(code == -2 ? R.string.network_fail_title : R.string.base_channel_setup_failed_title)
                        .setMessage(code == -2 ? getString(R.string.network_fail_content) : getString(R.string.base_channel_setup_failed, code))
                        .setPositiveButton("OK", null)
                        .show();
                onStreamingException();
            }
            // Every 5000 is consumed, and every other id returns false so that a subclass can
            // handle it.
            return true;
        }
        return false;
    }

    /**
     * Result of a login (40001): 200 tracks the login and refilters the channels.
     */
    protected void handleUserLoginEvent(int code) {
        try {
            // Dismisses the signing-in dialog (29) and ignores the error when it was not shown.
            dismissDialog(29);
        } catch (Exception e) {
        }
        if (code == 200) {
            Omniture.getInstance(getApplication()).trackLoginAction(true);
            // Marks the channels again with the new user's entitlements.
            filterAuthorizedChannels();
        }
    }

    /**
     * Hook for subclasses, called when the user info changes; empty here.
     */
    protected void onUserInfoUpdated() {
    }

    /**
     * Hook for subclasses; UpdateEPGTask calls it after every run.
     */
    protected void onEPGUpdated() {
    }

    /**
     * A channel could not be set up: give the controls back.
     */
    protected void onStreamingException() {
        enableClicks();
    }

    /**
     * Hooks for screens to override; they are empty here, so onStreamingException and a cancelled
     * 5000 change nothing visible unless the screen overrides them.
     */
    public void enableClicks() {
    }

    public void disableClicks() {
    }

    // ------------------------------------------------------------------ channels

    /**
     * Starts a channel: a logged-out user or a channel the user is not entitled to goes to the
     * info screen (request code 5); otherwise the channel is set up and event 5000 follows.
     *
     * @param forced unused by the screens (always false)
     */
    public void startChannel(Channel channel, boolean forced) {
        Log.d(TAG, "startChannel " + channel);
        // Stored even when the user is sent to the info screen, so the requested channel is still
        // known afterwards.
        application.setRequestedChannel(channel);
        // A logged-out user or a channel without entitlement both go to the info screen with
        // request code 5; no dialog is shown and no request is made.
        if (application.getNativeState() != SSTVApplication.State.LOGGED_IN || !channel.isAllowedForStreaming()) {
            startActivityForResult(new Intent(this, InfoActivity.class), 5);
            return;
        }
        // The starting dialog stays up until event 5000 dismisses it in onSSTVEvent.
        showDialog(27);
        application.setupChannel(channel);
    }

    /**
     * Marks each channel allowed for streaming when the logged-in user is entitled to it.
     */
    public void filterAuthorizedChannels() {
        boolean loggedIn = application.getNativeState() == SSTVApplication.State.LOGGED_IN;
        List<Integer> entitled = application.getUserInfo().entitledChannels;
        for (Channel c : channelArray) {
            // When logged out, every channel is disallowed. When logged in with entitlements [401,
            // 402], channel 401 is allowed and 403 is not.
            c.setAllowedForStreaming(loggedIn && entitled.contains(c.getId()));
        }
    }

    public ArrayList<Channel> getChannelArray() {
        return channelArray;
    }

    public Channel getChannelById(int id) {
        // Linear search; returns null for an id that is not in channelArray.
        for (Channel c : channelArray) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    protected void setServerTimeOffset(long offset) {
        Log.d(TAG, "server time offset: " + offset + " ms");
        serverTimeOffset = offset;
    }

    // ------------------------------------------------------------------ loading views

    protected void showLoadingFailMsg() {
        clearLoadingDialog();
        loadingFailTxt.setVisibility(View.VISIBLE);
    }

    protected void clearLoadingDialog() {
        try {
            // Dialog 25 may never have been shown, so the error is ignored.
            dismissDialog(25);
        } catch (Exception e) {
        }
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Closes the application: result 202 closes every screen up the stack.
     */
    protected void appShutDown() {
        application.shutDown();
        setResult(202);
        finish();
    }

    // ------------------------------------------------------------------ navigation

    protected boolean isDeviceAuthorized() {
        return SSTVApplication.generateDeviceID(getApplication()) != null;
    }

    protected void requestLoginScreen(boolean justSignedUp) {
        Intent intent = new Intent(this, LoginActivity.class);
        // justSignedUp is passed on for the login screen to read.
        intent.putExtra("justSignedUp", justSignedUp);
        startActivityForResult(intent, 4);
    }

    protected void startBrowserActivityForURL(String url, String title) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        startActivity(intent);
    }

    protected void showInfoScreen() {
        startActivity(new Intent(this, InfoActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_info) {
            showInfoScreen();
            return true;
        } else if (id == R.id.menu_help) {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ------------------------------------------------------------------ dialogs

    protected void showVodafoneActivationErrorDialog(int code) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.base_vodafone_activation_error_title)
                .setMessage(getString(R.string.base_vodafone_activation_error_content, code))
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Each id is created here on its first showDialog and reused afterwards; unknown ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 25:
                return progressDialog(R.string.base_loading);
            case 27:
                return progressDialog(R.string.base_starting_channel);
            case 29:
                return progressDialog(R.string.base_signing_in);
            case 24: // phone state permission refused: the app cannot run
                return messageDialog(R.string.base_permission_refused, true);
            case 17:
                return messageDialog(R.string.base_device_not_supported, false);
            case 7:
                return messageDialog(R.string.base_purchase_failed, false);
            case 9:
                return messageDialog(R.string.base_subscription_required, false);
            case 11:
                return loadFailureDialog(R.string.base_service_down);
            case 13:
                return messageDialog(R.string.base_store_unavailable, false);
            case 15:
                return createInformativeOnlyDialog(R.string.sign_up_success_title, R.string.sign_up_success_content, false, true);
            case 16:
                return messageDialog(R.string.base_no_mail_app, false);
            case 18:
                return loadFailureDialog(R.string.base_service_error);
            case 23:
                return messageDialog(R.string.base_no_listings, false);
            case 31:
                return messageDialog(R.string.base_purchase_pending, false);
        }
        return super.onCreateDialog(id);
    }

    /**
     * A dialog with a title, a message and an OK button.
     */
    protected Dialog createInformativeOnlyDialog(int title, int message, boolean cancelable, boolean withIcon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK", null);
        if (withIcon) {
            builder.setIcon(R.drawable.icon);
        }
        return builder.create();
    }

    private Dialog progressDialog(int message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(message));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // Not cancelable, so Back cannot close it; only dismissDialog does.
        return dialog;
    }

    private Dialog messageDialog(int message, final boolean closeApp) {
        return new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", !closeApp ? null : new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        appShutDown();
                    }
                })
                .create();
    }

    /**
     * A start-up failure: its OK closes the loading dialog and shows the load-failure text, as
     * showLoadingFailMsg() does for unreachable hosts; onResume retries.
     */
    private Dialog loadFailureDialog(int message) {
        AlertDialog dialog = (AlertDialog) messageDialog(message, false);
        // Replaces the plain OK set by messageDialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showLoadingFailMsg();
            }
        });
        return dialog;
    }

    // ------------------------------------------------------------------ tasks

    /**
     * Fetches the listings of channelIds, fills programmeListings and each channel's now/next,
     * marks the programmes on air by the server's clock, then calls onEPGUpdated().
     */
    public class UpdateEPGTask extends AsyncTask<Void, Void, HashMap<Integer, List<Programme>>> {

        private static final String TAG = "UpdateEPGTask";

        @Override
        protected HashMap<Integer, List<Programme>> doInBackground(Void... params) {
            // With no hosts or no channel ids yet, it returns null, and onPostExecute recomputes
            // now and next from the listings already held.
            if (application.ssmtvHosts == null || channelIds == null || channelIds.length == 0) {
                return null;
            }
            try {
                // The channel ids are joined by commas; for example, {"401","402"} gives
                // listings?channels=401,402.
                HttpGet get = new HttpGet(application.ssmtvHosts.streamServiceHost + "listings?channels=" + String.join(",", channelIds));
                get.addHeader("x-version", "v1_0");
                get.addHeader("x-model-identifier", SSTVApplication.getModelIdentifierHeader());
                HttpResponse response = SSTVApplication.getHttpClient().execute(get);
                String body = EntityUtils.toString(response.getEntity());
                if (response.getStatusLine().getStatusCode() != 200) {
                    Log.e(TAG, "listings answered " + response.getStatusLine());
                    return null;
                }
                JSONObject json = new JSONObject(body);
                // The local clock is corrected by the server offset, so a server 5000 ms ahead
                // puts now 5000 ms later.
                long now = System.currentTimeMillis() + serverTimeOffset;
                HashMap<Integer, List<Programme>> listings = new HashMap<Integer, List<Programme>>();
                // The JSON is keyed by the same id strings; a channel with no key gets an empty
                // list.
                for (String id : channelIds) {
                    // A non-numeric id throws and fails the whole update through the catch below.
                    // getChannelById gives null for an id that channelArray does not hold.
                    Channel channel = getChannelById(Integer.parseInt(id));
                    List<Programme> programmes = new ArrayList<Programme>();
                    JSONArray array = json.optJSONArray(id);
                    for (int i = 0; array != null && i < array.length(); i++) {
                        Programme p = new Programme(array.getJSONObject(i), channel);
                        // With now = 1000, a programme from 900 to 1100 is live and kept, one from
                        // 1100 to 1200 is kept but not live, and one from 800 to 1000 is dropped
                        // because its end is not after now.
                        p.setLive(p.getStart() <= now && now < p.getEnd());
                        if (p.getEnd() > now) {
                            programmes.add(p);
                        }
                    }
                    listings.put(Integer.parseInt(id), programmes);
                }
                return listings;
            } catch (Exception e) {
                Log.e(TAG, "listings failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<Integer, List<Programme>> listings) {
            if (listings != null) {
                // Merges the new lists, so channels that are absent from this update keep their
                // old lists.
                programmeListings.putAll(listings);
            }
            for (Channel c : channelArray) {
                List<Programme> programmes = programmeListings.get(c.getId());
                if (programmes == null) {
                    programmes = new ArrayList<Programme>();
                    programmeListings.put(c.getId(), programmes);
                }
                int live = 0;
                // Finds the first live programme; when none is live, live ends at the list size.
                while (live < programmes.size() && !programmes.get(live).isLive()) {
                    live++;
                }
                // For example, programmes [A live, B, C] give now A and next B. When none is live,
                // both are null even if later programmes exist.
                c.setNowProgram(live < programmes.size() ? programmes.get(live).getName() : null);
                c.setNextProgram(live + 1 < programmes.size() ? programmes.get(live + 1).getName() : null);
            }
            // Called after every run, including a failed one.
            onEPGUpdated();
        }
    }

    /**
     * Asks the service whether this device is blacklisted. If not, sign-in opens the login screen
     * and sign-up the browser on the sign-up page.
     */
    public class CheckBlackListAsyncTask extends AsyncTask<Void, Void, Integer> {

        private static final String TAG = "CheckBlackListAsyncTask";
        private static final int NOT_BLACKLISTED = 0;
        private static final int BLACKLISTED = 1;
        private static final int FAILED = -1;

        private final boolean forSignUp;
        /**
         * Computed once on the creating thread, then used in the request and passed to the sign-up
         * page.
         */
        private final String deviceId;

        public CheckBlackListAsyncTask(boolean forSignUp) {
            this.forSignUp = forSignUp;
            this.deviceId = SSTVApplication.generateDeviceID(getApplication());
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Needs the hosts to be loaded; a null ssmtvHosts throws and is caught as FAILED.
                HttpGet get = new HttpGet(application.ssmtvHosts.streamServiceHost + "device/blacklist?deviceId=" + java.net.URLEncoder.encode(deviceId, "UTF-8"));
                HttpResponse response = SSTVApplication.getHttpClient().execute(get);
                String body = EntityUtils.toString(response.getEntity());
                if (response.getStatusLine().getStatusCode() != 200) {
                    Log.e(TAG, "blacklist answered " + response.getStatusLine());
                    return FAILED;
                }
                // A missing blacklisted key throws JSONException, which also counts as FAILED.
                return new JSONObject(body).getBoolean("blacklisted") ? BLACKLISTED : NOT_BLACKLISTED;
            } catch (Exception e) {
                Log.e(TAG, "blacklist check failed: " + e);
                return FAILED;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The result is always one of the three constants, so only NOT_BLACKLISTED reaches the
            // sign-in and sign-up branches.
            if (result == BLACKLISTED) {
                new AlertDialog.Builder(BaseActivity.this).setMessage(R.string.base_device_blacklisted).setPositiveButton("OK", null).show();
            } else if (result == FAILED) {
                new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.network_fail_title).setMessage(R.string.network_fail_content).setPositiveButton("OK", null).show();
            } else if (forSignUp) {
                Intent intent = new Intent(BaseActivity.this, BrowserActivity.class);
                // The sign-up page comes from the login host with /signin/ swapped for /signup/; a
                // login host without /signin/ is used unchanged.
                intent.putExtra("extra_url", application.ssmtvHosts.loginHost.replace("/signin/", "/signup/"));
                intent.putExtra("extra_title", getString(R.string.base_sign_up));
                intent.putExtra("extra_isForSignUp", true);
                intent.putExtra("extra_device_id", deviceId);
                startActivity(intent);
            } else {
                // justSignedUp is false because this is a plain sign-in.
                requestLoginScreen(false);
            }
        }
    }
}
