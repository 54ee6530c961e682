/*
 * Holds the state all screens share and runs the network calls behind it: start-up loads the
 * service hosts, login exchanges a code for a session token and user info, purchases are posted to
 * the service, and a channel's stream address is fetched and handed to the single player. Each
 * call runs its HTTP request on a new background thread, then posts the outcome to the main
 * thread. There the shared fields are updated first, and only then are the numbered events sent to
 * the registered listeners. login and setupChannel need ssmtvHosts, which initializeApp loads, so
 * initializeApp must run first; SSTVPostTransaction checks for the hosts itself.
 */
package com.ralvelor.sky.skysportstv;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralvelor.sky.skysportstv.billingv3.IabHelper;
import com.ralvelor.sky.skysportstv.billingv3.IabResult;
import com.ralvelor.sky.skysportstv.billingv3.Purchase;
import com.ralvelor.sky.skysportstv.billingv3.TransactionManager;
import com.ralvelor.sky.skysportstv.model.Channel;
import com.telvanex.voplayer.VOPlayer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Application state shared by the screens: the service's hosts, the user's session and
 * entitlements, the one media player, and the SSTV events the screens listen to (always
 * dispatched on the main thread).
 *
 * Events: 9999 hosts loaded (0, -1 service error, -2 unreachable), 5000 channel set up (200 or
 * the failure code), 40001 login (200, 9000 auth server failure, 9300 refused), 40000 user info
 * updated (after a login or a delivered purchase), 40002 Vodafone activation status, 11000
 * entitlements refreshed after a purchase.
 */
public class SSTVApplication extends Application {

    private static final String TAG = "SSTVApplication";

    /** Production configuration address; runs and tests set the system property instead. */
    private static final String DEFAULT_CONFIG_URL = "https://sstv.mobile-tv.brand.example/skytvservice/mobile/android/config";

    /** The store's public key of the app; the in-app billing helper does not use it. */
    private static final String BASE64_PUBLIC_KEY = "YOUR_STORE_PUBLIC_KEY";

    /**
     * Implemented by the screens. dispatchEvent ignores the boolean result, so every registered
     * listener sees every event.
     */
    public interface OnSSTVEventListener {
        boolean onSSTVEvent(int id, int code);
    }

    /**
     * LOGGED_IN is set only after a login answered 200, and logout returns the state to
     * LOGGED_OUT.
     */
    public enum State {
        LOGGED_OUT, LOGGED_IN
    }

    /**
     * The service's hosts, each ending in '/' where a path is appended.
     */
    public static class Hosts {
        public String contentHost;
        public String streamServiceHost;
        public String loginHost;
    }

    /**
     * The user as the service describes them. The logged-out user has client type UNKNOWN and
     * no products.
     */
    public static class UserInfo {
        public String email = null;
        public Constants.ClientType clientType = Constants.ClientType.UNKNOWN;
        public List<String> subscribedProducts = new ArrayList<String>();
        public List<Integer> entitledChannels = new ArrayList<Integer>();
        public boolean isVodafoneActive = false;
        public boolean isGoogleActive = false;
        /**
         * Private and set only by parseUserInfo; screens read it through isShowedRenewButton.
         */
        private boolean showRenewButton = false;

        public boolean isShowedRenewButton() {
            return showRenewButton;
        }
    }

    /**
     * Replaced only when a config load succeeds, so a failed reload keeps the previous hosts; it
     * stays null until the first success.
     */
    public Hosts ssmtvHosts = null;
    public boolean ssmtvHostsLoading = false;
    public IabHelper iabHelper = null;

    /**
     * Every background result is posted here, so the shared fields are changed and the listeners
     * are called on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners are called in registration order, and registerOnSSTVEventListener refuses
     * duplicates.
     */
    private final List<OnSSTVEventListener> listeners = new ArrayList<OnSSTVEventListener>();

    private boolean appInitialized = false;
    private boolean appClosing = false;
    /**
     * Stays false until the billing helper's asynchronous setup reports success; a failed setup
     * leaves it false.
     */
    private boolean iabSetupDone = false;
    /**
     * Set by the thread that starts a login or purchase, and cleared on the main thread when the
     * answer is handled. It is volatile so every thread reads the latest value.
     */
    private volatile boolean requestOngoing = false;
    /**
     * Only stored here; BaseActivity reads it when event 5000 arrives and skips opening the player
     * when it is set.
     */
    private boolean cancelPlayer = false;

    /**
     * Filled by initializeIMEI; while it is still null, login computes an id itself.
     */
    private String deviceId = null;
    private State state = State.LOGGED_OUT;
    private UserInfo userInfo = new UserInfo();
    /**
     * Session token from the last successful login, sent as x-token; null when logged out.
     */
    private String token = null;
    private Channel requestedChannel = null;
    private VOPlayer mediaPlayer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        iabHelper = new IabHelper(this, BASE64_PUBLIC_KEY);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "IAB setup finished: " + result);
                // Setup reports back through this callback later, so isIabHelperSetupDone returns
                // false until then.
                iabSetupDone = result.isSuccess();
            }
        });
    }

    // ------------------------------------------------------------------ start-up

    /**
     * Loads the hosts from the configuration URL in the background, then sends event 9999.
     */
    public void initializeApp() {
        appInitialized = true;
        appClosing = false;
        ssmtvHostsLoading = true;
        final String configUrl = System.getProperty("sstv.config.url", DEFAULT_CONFIG_URL);
        runInBackground(new Runnable() {
            public void run() {
                int code;
                Hosts hosts = null;
                try {
                    HttpGet get = new HttpGet(configUrl);
                    get.addHeader("x-model-identifier", getModelIdentifierHeader());
                    HttpResponse response = getHttpClient().execute(get);
                    String body = EntityUtils.toString(response.getEntity());
                    // Any status other than 200 counts as a service error (-1). A body that lacks
                    // one of the three host keys also gives -1, because getString then throws
                    // JSONException.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        Log.e(TAG, "config answered " + response.getStatusLine());
                        code = -1;
                    } else {
                        JSONObject json = new JSONObject(body);
                        hosts = new Hosts();
                        hosts.contentHost = json.getString("contentHost");
                        hosts.streamServiceHost = json.getString("streamServiceHost");
                        hosts.loginHost = json.getString("loginHost");
                        code = 0;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "config is not valid: " + e);
                    code = -1;
                } catch (IOException e) {
                    Log.e(TAG, "config unreachable: " + e);
                    code = -2;
                }
                final Hosts loaded = hosts;
                final int result = code;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (loaded != null) {
                            ssmtvHosts = loaded;
                        }
                        // Cleared before the dispatch, so listeners of 9999 already see that
                        // loading has finished.
                        ssmtvHostsLoading = false;
                        dispatchEvent(9999, result);
                    }
                });
            }
        });
    }

    public boolean isAppInitialized() {
        return appInitialized;
    }

    public boolean isAppClosing() {
        return appClosing;
    }

    /**
     * Marks the application as closing (Back on the channel list) and stops the player.
     */
    public void shutDown() {
        // Read back by isAppClosing; the next initializeApp clears it.
        appClosing = true;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    public void initializeIMEI() {
        // Stored once, so later logins send the same x-device-id header.
        deviceId = generateDeviceID(this);
        Log.d(TAG, "device id: " + deviceId);
    }

    /**
     * Country of the mobile network (ISO, upper case), "GB" when the device does not know it.
     */
    public String getCountryCode() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getNetworkCountryIso() : null;
        // An unknown (null or empty) country falls back to GB; "es" becomes "ES".
        if (country == null || country.length() == 0) {
            return "GB";
        }
        return country.toUpperCase(Locale.US);
    }

    /**
     * The device's Android id, or an id derived from the build when it has none.
     */
    public static String generateDeviceID(Application app) {
        String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            // A name-based UUID of the build strings: the same build always yields the same id, so
            // it is stable across calls.
            id = UUID.nameUUIDFromBytes((Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT).getBytes()).toString();
        }
        return id;
    }

    public static HttpClient getHttpClient() {
        // Makes a new client on each call, with 10 s to connect and 20 s to wait for data; each
        // caller executes one request on it.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        return new DefaultHttpClient(params);
    }

    public static String getModelIdentifierHeader() {
        // Sent as x-model-identifier with the config and listings requests; for example,
        // manufacturer "Acme" and model "X1" give "Acme-X1".
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    // ------------------------------------------------------------------ events

    public void registerOnSSTVEventListener(OnSSTVEventListener listener) {
        // Registering the same listener twice has no effect, so each event reaches it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterOnSSTVEventListener(OnSSTVEventListener listener) {
        listeners.remove(listener);
    }

    private void dispatchEvent(int id, int code) {
        Log.d(TAG, "event " + id + " / " + code);
        // Iterates over a copy, so a listener may register or unregister listeners, itself
        // included, while an event is being dispatched.
        for (OnSSTVEventListener l : new ArrayList<OnSSTVEventListener>(listeners)) {
            l.onSSTVEvent(id, code);
        }
    }

    private void runInBackground(Runnable r) {
        // Starts a new unpooled thread for each request, so requests can run in parallel.
        new Thread(r, TAG).start();
    }

    // ------------------------------------------------------------------ user

    public State getNativeState() {
        return state;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isRequestAlreadyOngoing() {
        return requestOngoing;
    }

    /**
     * Exchanges a login code with the service: event 40001 with 200 then 40000 (and 40002 with
     * the Vodafone activation status when the account has one), 9300 when the service refuses
     * the code, 9000 when it fails or cannot be reached.
     */
    public void login(final String code) {
        requestOngoing = true;
        final String url = ssmtvHosts.streamServiceHost + "auth/token";
        runInBackground(new Runnable() {
            public void run() {
                int status;
                JSONObject json = null;
                try {
                    HttpPost post = new HttpPost(url);
                    List<NameValuePair> form = new ArrayList<NameValuePair>();
                    form.add(new BasicNameValuePair("code", code));
                    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                    // Computes the id here when initializeIMEI has not run yet.
                    post.addHeader("x-device-id", deviceId != null ? deviceId : generateDeviceID(SSTVApplication.this));
                    HttpResponse response = getHttpClient().execute(post);
                    status = response.getStatusLine().getStatusCode();
                    String body = EntityUtils.toString(response.getEntity());
                    if (status == 200) {
                        json = new JSONObject(body);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "login: auth server unreachable: " + e);
                    // Network failures and unreadable JSON both become 500, which maps to 9000
                    // below.
                    status = 500;
                } catch (JSONException e) {
                    Log.e(TAG, "login: bad user info: " + e);
                    status = 500;
                }
                final JSONObject info = json;
                // 200 stays 200, any 4xx becomes 9300 (code refused) and anything else becomes
                // 9000. For example, 401 gives 9300, while 503 or 302 gives 9000.
                final int result = status == 200 ? 200 : (status >= 400 && status < 500 ? 9300 : 9000);
                mainHandler.post(new Runnable() {
                    public void run() {
                        requestOngoing = false;
                        if (result == 200) {
                            // optString yields "" when the answer has no token. The token, user
                            // info and state all change before 40001 is dispatched, so its
                            // listeners see the new session.
                            token = info.optString("token");
                            userInfo = parseUserInfo(info);
                            state = State.LOGGED_IN;
                        }
                        dispatchEvent(40001, result);
                        if (result == 200) {
                            // a session again: a purchase whose delivery failed is posted again
                            TransactionManager.getInstance(SSTVApplication.this).checkTransactionsToDeliver();
                            dispatchEvent(40000, 200);
                            // 40002 carries the activation value as its code; optInt gives 0 when
                            // that value is not a number.
                            if (info.has("vodafoneActivation")) {
                                dispatchEvent(40002, info.optInt("vodafoneActivation"));
                            }
                        }
                    }
                });
            }
        });
    }

    public void logout() {
        // Dispatches no event. A fresh UserInfo is created, so lists taken from the old one are
        // left unchanged.
        token = null;
        userInfo = new UserInfo();
        state = State.LOGGED_OUT;
    }

    private static UserInfo parseUserInfo(JSONObject json) {
        UserInfo info = new UserInfo();
        // The null default leaves email null when the key is absent.
        info.email = json.optString("email", null);
        try {
            // A missing clientType reads as "" and, like any name that is not in the enum, ends as
            // UNKNOWN.
            info.clientType = Constants.ClientType.valueOf(json.optString("clientType"));
        } catch (IllegalArgumentException e) {
            info.clientType = Constants.ClientType.UNKNOWN;
        }
        JSONArray products = json.optJSONArray("subscribedProducts");
        // A missing array leaves the list empty. Entries that are not numbers become 0 through
        // optInt.
        for (int i = 0; products != null && i < products.length(); i++) {
            info.subscribedProducts.add(products.optString(i));
        }
        JSONArray channels = json.optJSONArray("entitledChannels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            info.entitledChannels.add(channels.optInt(i));
        }
        info.isVodafoneActive = json.optBoolean("vodafoneActive");
        info.isGoogleActive = json.optBoolean("googleActive");
        // Absent booleans read as false.
        info.showRenewButton = json.optBoolean("showRenewButton");
        return info;
    }

    public boolean userOwnsSubscription(String sku) {
        // Compares the SKU exactly; it is false while logged out, because the logged-out user has
        // no products.
        return userInfo.subscribedProducts.contains(sku);
    }

    // ------------------------------------------------------------------ billing

    public boolean isIabHelperSetupDone() {
        return iabSetupDone;
    }

    /**
     * Posts a purchase to the service in the background; the status goes to the
     * TransactionManager (an unreachable service counts as 503). An accepted purchase refreshes
     * the user info and sends event 11000, and 40000 when the refreshed user info arrived.
     *
     * @return false when it cannot post (not logged in, no hosts)
     */
    public boolean SSTVPostTransaction(final Purchase p) {
        // Returns before setting requestOngoing, so a refused call changes no state.
        if (state != State.LOGGED_IN || ssmtvHosts == null) {
            return false;
        }
        requestOngoing = true;
        final String url = ssmtvHosts.streamServiceHost + "purchase";
        // The token is captured now, so a logout during the request does not change the header
        // that is sent.
        final String sessionToken = token;
        runInBackground(new Runnable() {
            public void run() {
                int status;
                JSONObject refreshed = null;
                try {
                    HttpPost post = new HttpPost(url);
                    List<NameValuePair> form = new ArrayList<NameValuePair>();
                    form.add(new BasicNameValuePair("sku", p.getSku()));
                    form.add(new BasicNameValuePair("orderId", p.getOrderId()));
                    form.add(new BasicNameValuePair("purchaseToken", p.getToken()));
                    post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                    post.addHeader("x-token", sessionToken);
                    HttpResponse response = getHttpClient().execute(post);
                    status = response.getStatusLine().getStatusCode();
                    // The body is read and dropped; only the status matters.
                    EntityUtils.toString(response.getEntity());
                    if (status == 200) {
                        // Still runs on the background thread. A failed refresh returns null, but
                        // the purchase still counts as accepted.
                        refreshed = fetchUserInfo(sessionToken);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "post transaction: service unreachable: " + e);
                    // Any other HTTP status goes to the TransactionManager unchanged.
                    status = 503;
                }
                final int result = status;
                final JSONObject info = refreshed;
                mainHandler.post(new Runnable() {
                    public void run() {
                        requestOngoing = false;
                        // The TransactionManager is told the status before any event is sent, for
                        // every outcome.
                        TransactionManager.getInstance(SSTVApplication.this).onPostTransaction(result);
                        if (result == 200) {
                            if (info != null) {
                                userInfo = parseUserInfo(info);
                            }
                            // 11000 is sent even without refreshed info, while 40000 is sent only
                            // when the user info was replaced.
                            dispatchEvent(11000, 200);
                            if (info != null) {
                                dispatchEvent(40000, 200);
                            }
                        }
                    }
                });
            }
        });
        return true;
    }

    /**
     * The user info for a session token (endpoint service/user), or null.
     */
    private JSONObject fetchUserInfo(String sessionToken) {
        try {
            // Runs on the caller's background thread and reads ssmtvHosts there.
            HttpGet get = new HttpGet(ssmtvHosts.streamServiceHost + "user");
            get.addHeader("x-token", sessionToken);
            HttpResponse response = getHttpClient().execute(get);
            String body = EntityUtils.toString(response.getEntity());
            // Non-200, unreachable and unparsable answers all end in null.
            if (response.getStatusLine().getStatusCode() == 200) {
                return new JSONObject(body);
            }
        } catch (IOException e) {
            Log.e(TAG, "user info: " + e);
        } catch (JSONException e) {
            Log.e(TAG, "user info: " + e);
        }
        return null;
    }

    // ------------------------------------------------------------------ playback

    public VOPlayer getMediaPlayer() {
        // Created on first use and kept for the life of the application; shutDown and setupChannel
        // reset it but never replace it.
        if (mediaPlayer == null) {
            mediaPlayer = new VOPlayer(this);
        }
        return mediaPlayer;
    }

    public Channel getRequestedChannel() {
        return requestedChannel;
    }

    public void setRequestedChannel(Channel channel) {
        requestedChannel = channel;
    }

    public boolean isCancelPlayer() {
        return cancelPlayer;
    }

    public void setCancelPlayer(boolean cancel) {
        cancelPlayer = cancel;
    }

    /**
     * Asks the service for the channel's stream and gives it to the player: event 5000 with 200,
     * the service's status, or -2 when it cannot be reached.
     */
    public void setupChannel(final Channel channel) {
        // Channel id 401 gives streamServiceHost + "channel/401/stream".
        final String url = ssmtvHosts.streamServiceHost + "channel/" + channel.getId() + "/stream";
        final String sessionToken = token;
        runInBackground(new Runnable() {
            public void run() {
                int status;
                String streamUrl = null;
                try {
                    HttpUriRequest get = new HttpGet(url);
                    // When logged out, the request goes without x-token and the service decides
                    // the status.
                    if (sessionToken != null) {
                        get.addHeader("x-token", sessionToken);
                    }
                    HttpResponse response = getHttpClient().execute(get);
                    status = response.getStatusLine().getStatusCode();
                    String body = EntityUtils.toString(response.getEntity());
                    if (status == 200) {
                        // A 200 answer without a url key becomes -1 through JSONException.
                        streamUrl = new JSONObject(body).getString("url");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "channel set-up: service unreachable: " + e);
                    status = -2;
                } catch (JSONException e) {
                    Log.e(TAG, "channel set-up: bad answer: " + e);
                    status = -1;
                }
                final String source = streamUrl;
                final int result = status;
                mainHandler.post(new Runnable() {
                    public void run() {
                        int code = result;
                        // Only a 200 touches the player; if reset or setDataSource throws, the
                        // event becomes -1.
                        if (code == 200) {
                            try {
                                getMediaPlayer().reset();
                                getMediaPlayer().setDataSource(source);
                            } catch (Exception e) {
                                Log.e(TAG, "setDataSource failed: " + e);
                                code = -1;
                            }
                        }
                        dispatchEvent(5000, code);
                    }
                });
            }
        });
    }
}
