/*
 * Shows a WebView for account, sign-up and payment pages, loading either a URL (optionally with a
 * device-id header) or inline HTML passed as intent extras. onCreate clears cookies, sets up the
 * view and picks what to load. The inner client then intercepts each navigation: it closes the
 * activity on URL patterns that end a flow, rewrites sign-in to sign-up when isForSignUp is set,
 * and hands mailto and tel links to other apps. The back key and cancel-page loads both go through
 * backToPrevious, which either steps back in history or finishes the activity. The loading bar is
 * shown in onPageStarted and hidden in onPageFinished.
 */
package com.ralvelor.sky.skysportstv.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelor.sky.skysportstv.google.R;

import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends BaseActivity {
	public static final String CALL_FROM_FORGOTTEN_USERNAME_LINK = "fromForgottenUserName";
	private static final String TAG = "BrowserActivity";

	private WebView browser;
	private ImageButton mMenuBtn;
	private ProgressBar loadingBar;
	private TextView titleView;

	private String title;
	private String url;
	private String content;
	private boolean isForSignUp = false;

	protected String retrievedUsername = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_layout);

		// All cookies, including session ones, are removed before anything loads, so pages open
		// without login state from earlier visits.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.removeSessionCookie();

		browser = (WebView) findViewById(R.id.web_view);
		loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
		titleView = (TextView) findViewById(R.id.title);

		mMenuBtn = (ImageButton) findViewById(R.id.BtnMenu);
		mMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		browser.getSettings().setBuiltInZoomControls(true);
		browser.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new CustomWebViewClient());

		// A URL extra takes precedence over inline content. With neither, only the title is set
		// and the view stays empty. With no extras at all, nothing is set.
		if (getIntent().getExtras() != null) {
			title = getIntent().getStringExtra("extra_title");
			titleView.setText(title);

			url = getIntent().getStringExtra("extra_url");
			if (url != null) {
				isForSignUp = getIntent().getBooleanExtra("extra_isForSignUp", false);
				String clientDeviceId = getIntent().getStringExtra("extra_device_id");
				// The clientDeviceId header goes only with this first request; later navigations
				// in shouldOverrideUrlLoading call loadUrl without it.
				if (clientDeviceId == null) {
					browser.loadUrl(url);
				} else {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("clientDeviceId", clientDeviceId);
					browser.loadUrl(url, extraHeaders);
				}
			} else {
				content = getIntent().getStringExtra("extra_content");
				if (content != null) {
					// With a null base URL the HTML has no origin for relative links; the
					// transparent background lets the layout show behind the text.
					browser.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
					browser.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
	}

	/*
	 * Override acting of back key to allow us to check whether the browser canGoBack or not
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key; otherwise the default back handling applies, typically
		// finishing the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && browser.canGoBack()) {
			backToPrevious(browser);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void backToPrevious(WebView view) {
		Log.d(TAG, "Going back...");
		String currentUrl = view.getUrl();
		// On the listed pages the activity closes instead of stepping back. For example, a current
		// URL containing "/error/nosubscription" clears the cache and finishes, even if history
		// exists.
		if (!currentUrl.contains("/ishop/managesubscriptions.aspx")
				&& !currentUrl.contains("/error/nosubscription")
				&& !currentUrl.contains("resetpassword/sendresetemail/")
				&& !currentUrl.contains("payments.brand.example/ishop/450/iPayPaymentPage.aspx?Guid=")) {
			view.goBack();
		} else {
			browser.clearCache(true);
			this.finish();
		}
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// On screens whose size bits exceed LARGE, the shared Configuration is lowered to LARGE
		// only for the duration of the super call, then restored. The menu therefore opens as it
		// would on a large screen.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "shouldOverrideUrlLoading: " + url);
			// Branches are checked in order and the first match wins. The method always returns
			// true, so the WebView never navigates on its own; unmatched URLs are loaded by the
			// final branch. This first check needs an exact prefix, query string included.
			if (url.startsWith("https://sstv.mobile-tv.brand.example/skytvservice/mobile/iphone/subscription/recommendbuy?territory=UK")) { // End of Token subscription
				Log.i(TAG, "TOKEN SIGN UP END");
				browser.clearCache(true);
				requestLoginScreen(true);
				finish();
			} else if (url.contains("/signin/skysportstv") && isForSignUp) { // SignUp
				Log.i(TAG, "TOKEN SIGN IN for sign up");
				view.loadUrl(url.replace("/signin/skysportstv", "/signup/skysportstv"));
			} else if (url.contains("sub_purchase_complete_abc96c25997863c7213161c0f6df41cb")) {
				browser.clearCache(true);
				finish();
			} else if (url.contains("/signout/skypayments")) {
				Log.d(TAG, "SIGN OUT");
				browser.clearCache(true);
				finish();
			} else if (url.contains("Return.aspx")) {
				Log.d(TAG, "BACK");
				browser.clearCache(true);
				finish();
			} else if (url.contains("/subscription/landing") || url.contains("skytvservice/mobile/iphone/subscription/sstvbuy")) {
				Log.d(TAG, "CANCEL");
				browser.clearCache(true);
				finish();
			} else if (url.contains("http://www.brand.example/")) {
				Log.d(TAG, "CANCEL");
				browser.clearCache(true);
				finish();
			} else if (url.startsWith("mailto:")) {
				try {
					String email = url.replaceFirst("mailto:", "").trim();
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[] { email });
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No e-mail application available");
					showDialog(16);
				}
			} else if (url.startsWith("tel:")) {
				try {
					// If no dialer is installed, the failure is only logged and the page stays as
					// it was.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No telephony application available");
				}
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e(TAG, "onReceivedError\n code: " + errorCode + "\n desc: " + description + "\n URL: " + failingUrl);
			// The failed page is replaced with about:blank and its history and cache are dropped,
			// so canGoBack no longer leads back to it.
			Toast.makeText(BrowserActivity.this, R.string.network_fail_title, Toast.LENGTH_SHORT).show();

			// clear web histories
			browser.loadUrl("about:blank");
			browser.clearHistory();
			browser.clearCache(true);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.e(TAG, "onReceivedSslError - SslError: " + error);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.i(TAG, "onPageStarted : url = " + url);
			// This is paired with onPageFinished, which hides the bar again.
			loadingBar.setVisibility(View.VISIBLE);
			// Close the WebView on the token subscription cancel page
			if (url.contains("/views/cancel.html")) {
				// This reuses the back-key logic, so the cancel page either steps back in history
				// or closes the activity.
				Log.i(TAG, "Contains token subs cancel, call backToPrevious");
				backToPrevious(browser);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The bar is hidden whenever any page finishes, including the about:blank load
			// triggered in onReceivedError.
			loadingBar.setVisibility(View.INVISIBLE);
			super.onPageFinished(view, url);
			Log.i(TAG, "onPageFinished : url = " + url);
		}
	}
}
