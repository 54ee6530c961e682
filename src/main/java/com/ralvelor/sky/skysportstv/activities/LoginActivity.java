/*
 * Hosts a sign-in web page in a WebView and catches the redirect that carries an authorization
 * code, which it passes to the application's login request. The result arrives later as SSTV event
 * 40001 and is routed to handleUserLoginEvent. That handler closes the screen on success, or
 * reloads the login page after a failure. Retry state lives in nbAuthRetry and codeToken, which
 * are shared by the retry dialog, the WebView client and the reload path. Each onResume clears
 * history and cookies and reloads the page, and each onPause deletes web storage, so every visit
 * starts a fresh sign-in.
 */
package com.ralvelor.sky.skysportstv.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralvelor.sky.skysportstv.SSTVApplication;
import com.ralvelor.sky.skysportstv.analytics.Omniture;
import com.ralvelor.sky.skysportstv.google.R;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    private WebView webView;

    private boolean justSignedUp = false;

    private int nbAuthRetry;
    private String codeToken = null;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate - START");

        // ==================================================================================
        // if this activity is started on a device with a HW keyboard, let the system
        // choose the orientation
        if (this.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // ==================================================================================

        setContentView(R.layout.new_login_layout);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new InternalWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        @SuppressWarnings("deprecation")
        Bundle extras = getIntent().getExtras();
        // Without extras justSignedUp keeps its false default; getBoolean also yields false when
        // the key is absent.
        if (getIntent().getExtras() != null) {
            justSignedUp = extras.getBoolean("justSignedUp");
        }

        if (justSignedUp) {
            // sign-up confirmation dialog
            showDialog(15);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // retry authentication dialog
        if (37 == id) {
            // This can be null, because createRetryAuthDialog logs and returns null when building
            // the dialog throws.
            return (createRetryAuthDialog());
        }
        return super.onCreateDialog(id);
    }

    private Dialog createRetryAuthDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.auth_server_dialog_title));
            builder.setMessage(getResources().getString(R.string.auth_server_dialog_title));
            // Because the dialog is cancelable, the user can dismiss it without retrying, which
            // leaves the reloaded login page in place.
            builder.setCancelable(true);

            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    retryAuthentication();
                }
            });

            return builder.create();
        } catch(Exception e) {
            Log.w(TAG, "Exception in createRetryAuthDialog: " + e);
            return null;
        }
    }

    /**
     * Trace from a reset counter: at 0 the counter becomes 1 and the stored code is reused; at 1
     * it becomes 2 and the code is reused again; at 2 the test passes and retryFullLogin resets it
     * to 0. With no stored code, the method falls straight to a full reload.
     */
    private void retryAuthentication() {
        if(nbAuthRetry > 1) {
            retryFullLogin();

        } else {
            // retry with previous codeToken
            nbAuthRetry++;
            if(this.codeToken!=null) {
                login(this.codeToken, false);
            } else {
                retryFullLogin();
            }
        }
    }

    private class InternalWebViewClient extends WebViewClient {
        private static final String TAG = "InternalWebViewClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("skymobiletv://auth?code=")) {
                codeToken = url.substring("skymobiletv://auth?code=".length());
                Log.d(TAG, "Found authentication code");
                // Got authentication code to give to the server
                login(codeToken, false);
                return true;
            }

            // Not a call to our mobile site - let Webview follow through
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag tells the tracker whether the user was already logged in when this screen
        // opened.
        Omniture.getInstance(getApplication()).trackLoginView(
                application.getNativeState() == SSTVApplication.State.LOGGED_IN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Re-register for SSTV callbacks
        application.registerOnSSTVEventListener(this);

        webView.clearHistory();

        CookieManager cookieManager = CookieManager.getInstance();
        // Removing cookies before loading stops the page from silently reusing a previous web
        // session.
        cookieManager.removeAllCookie();
        webView.loadUrl(application.ssmtvHosts.loginHost);

        // Each new visit gets a fresh retry budget for reusing the stored code.
        nbAuthRetry = 0;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        // Unregister from SSTV callbacks
        application.unregisterOnSSTVEventListener(this);

        WebStorage mWebStorage;
        mWebStorage = WebStorage.getInstance();
        // Clearing web storage here pairs with the cookie removal in onResume to drop all page
        // state between visits.
        mWebStorage.deleteAllData();

        super.onPause();
        Log.d(TAG, "onPause DONE");
    }

    @Override
    public boolean onSSTVEvent(int onSSTVEventId, int errorCode) {
        Log.i(TAG, "SSTV Callback received - ID: " + onSSTVEventId + " ; code: " + errorCode);

        switch (onSSTVEventId) {
        case 40001: // user login
            handleUserLoginEvent(errorCode);
            break;
        default:
            // Any other event goes to the base handler, and its return value is passed on.
            Log.v(TAG, "This Activity does not handle this callback ID: " + onSSTVEventId);
            // =============================================================
            // Pass unhandled events to the standard base activity handling
            return (super.onSSTVEvent(onSSTVEventId, errorCode));
            // =============================================================
        }
        // handled
        return (true);
    }

    @Override
    protected void handleUserLoginEvent(int errorCode) {
        Log.d(TAG, "handleUserLoginEvent " + errorCode);

        // Dismiss loading dialog
        try {
            // dismissDialog throws when the loading dialog was never shown, so the exception is
            // swallowed.
            dismissDialog(29);
        } catch (Exception e) {
        }

        // 200 closes the screen, with result 100 (may stream it) or 201 (not entitled) when a
        // channel is requested. 9000 reloads the login page and also shows the retry dialog (37).
        // 9300 only reloads. The base handler runs for every code.
        if (200 == errorCode) {
            // The result is set only when a channel was requested; otherwise the screen closes
            // with the default result.
            if (application.getRequestedChannel() != null)
                setResult(application.getUserInfo().entitledChannels.contains(application.getRequestedChannel().getId()) ? 100 : 201);
            finish();
        } else if (9000 == errorCode) {
            // User auth failed, let's retry
            Log.w(TAG, "Login task failed => retry");

            // The page is reloaded before dialog 37 appears, so the counter is already back at 0
            // when the user presses Retry.
            retryFullLogin();

            showDialog(37);
        } else if (9300 == errorCode) {
            // User auth failed, user should log in again...
            Log.w(TAG, "Login task failed => retry");
            retryFullLogin();
        }

        // ==============================================
        // Call standard base activity event handling...
        super.handleUserLoginEvent(errorCode);
    }

    /**
     * Does the same reset as onResume and also tells the user why the page came back.
     */
    private void retryFullLogin() {
        nbAuthRetry = 0;
        webView.clearHistory();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        webView.loadUrl(application.ssmtvHosts.loginHost);

        Toast.makeText(getApplicationContext(),
                "We are unable to authenticate your user, please login again",
                Toast.LENGTH_SHORT).show();
    }

    private void login(String code, boolean lastAttempt) {
        Log.d(TAG, "login with received code");

        // loading dialog
        showDialog(29);
        // application.login starts only when no other request is in flight; the outcome comes back
        // through onSSTVEvent as event 40001.
        if (!application.isRequestAlreadyOngoing()) {
            showDialog(29);
            application.login(code);
        } else {
            Log.w(TAG, "login - Canceled because another request is already ongoing");
        }
    }
}
