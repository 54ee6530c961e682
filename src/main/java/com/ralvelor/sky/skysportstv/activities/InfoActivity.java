/*
 * Shows the account and subscription screen: it reflects the login state and which Google Play
 * subscription products the user owns, and starts the sign-in, sign-up, sign-out, purchase and
 * manage-subscription flows. onCreate binds the views and routes their clicks to onClick, while
 * onResume, the logout dialog and application events all refresh the screen through
 * updateSubscriptionsDisplay and toggleLoginBtn. A purchase runs onGoogleSubscriptionClick, then
 * purchaseGoogleSubscription, then proceedToBuySubscription, then the shared IabHelper; the
 * billing result returns through onActivityResult to purchaseFinishedListener, which queues
 * successful purchases in TransactionManager. Numbered dialogs come from onCreateDialog or the
 * base activity, and the cached ones are dismissed in onDestroy.
 */
package com.ralvelor.sky.skysportstv.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AdX.tag.AdXConnect;
import com.ralvelor.sky.skysportstv.Constants;
import com.ralvelor.sky.skysportstv.SSTVApplication;
import com.ralvelor.sky.skysportstv.analytics.Omniture;
import com.ralvelor.sky.skysportstv.billingv3.IabHelper;
import com.ralvelor.sky.skysportstv.billingv3.IabResult;
import com.ralvelor.sky.skysportstv.billingv3.Purchase;
import com.ralvelor.sky.skysportstv.billingv3.TransactionManager;
import com.ralvelor.sky.skysportstv.google.R;

/**
 * Activity Info.
 *
 */

public class InfoActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "InfoActivity";
	public static final Integer[] signIn = {0};
	public static final Integer[] signUp = {1};

	// Google Play subscriptions UI elements
	private RelativeLayout buyGoogleSubscription1Layout;
	private TextView googleSubscription1NameText;
	private TextView googleSubscription1DescText;
	private TextView googleSubscription1SubscribedText;
	private RelativeLayout buyGoogleSubscription2Layout;
	private TextView googleSubscription2NameText;
	private TextView googleSubscription2DescText;
	private TextView googleSubscription2SubscribedText;

	private RelativeLayout manageSubscriptionLayout;
	private LinearLayout googlePlayLayout;

	// Vodafone subscription UI elements
	private LinearLayout vodafoneLayout;
	private TextView vodafoneFAQText;
	private TextView vodafoneTAndCText;
	private TextView vodafoneManageSubText;
	private TextView signOutTxt;
	
	private RelativeLayout signInLayout;
	private RelativeLayout signUpLayout;
	private RelativeLayout signOutLayout;
	private TextView termsAndConditionsTxt;
	private ImageButton mMenuBtn;

	/**
	 * Dialogs kept in fields so onDestroy can dismiss them; logoutDialog and
	 * purchaseNotAllowedDialog are built once by onCreateDialog, while
	 * overlappingSubscriptionsDialog is rebuilt and replaced on each overlap warning.
	 */
	private Dialog logoutDialog = null;
	private Dialog purchaseNotAllowedDialog = null;
	private Dialog overlappingSubscriptionsDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Every view lookup below depends on info_layout; each cast must match the view type
		// declared there, or onCreate fails with a ClassCastException.
		setContentView(R.layout.info_layout);
		signInLayout = (RelativeLayout) findViewById(R.id.sign_in_layout);
		signUpLayout = (RelativeLayout) findViewById(R.id.sign_up_layout);
		signOutLayout = (RelativeLayout) findViewById(R.id.sign_out_layout);
		signOutTxt = (TextView)findViewById(R.id.sign_out_txt);
		mMenuBtn = (ImageButton) findViewById(R.id.BtnMenu);

		googlePlayLayout = (LinearLayout) findViewById(R.id.google_play_layout);
		buyGoogleSubscription1Layout = (RelativeLayout) findViewById(R.id.buy_subscription1_layout);
		googleSubscription1NameText = (TextView) findViewById(R.id.subscription1_text);
		googleSubscription1DescText = (TextView) findViewById(R.id.subscription1_desc);
		googleSubscription1SubscribedText = (TextView) findViewById(R.id.subscription1_subscribed);
		buyGoogleSubscription2Layout = (RelativeLayout) findViewById(R.id.buy_subscription2_layout);
		googleSubscription2NameText = (TextView) findViewById(R.id.subscription2_text);
		googleSubscription2DescText = (TextView) findViewById(R.id.subscription2_desc);
		googleSubscription2SubscribedText = (TextView) findViewById(R.id.subscription2_subscribed);

		manageSubscriptionLayout = (RelativeLayout) findViewById(R.id.manage_subscription_layout);

		vodafoneLayout = (LinearLayout) findViewById(R.id.vodafone_layout);
		vodafoneFAQText = (TextView) findViewById(R.id.vodafone_faq_text);
		vodafoneManageSubText = (TextView) findViewById(R.id.vodafone_manage_sub_text);
		vodafoneTAndCText = (TextView) findViewById(R.id.vodafone_tandc_text);

		termsAndConditionsTxt = (TextView) findViewById(R.id.info_msg1);

		// All clickable views share this activity as listener, so a view added here needs a
		// matching case in onClick or its taps are ignored.
		signInLayout.setOnClickListener(this);
		signUpLayout.setOnClickListener(this);
		signOutLayout.setOnClickListener(this);

		buyGoogleSubscription1Layout.setOnClickListener(this);
		buyGoogleSubscription2Layout.setOnClickListener(this);

		manageSubscriptionLayout.setOnClickListener(this);

		vodafoneFAQText.setOnClickListener(this);

		termsAndConditionsTxt.setOnClickListener(this);
		mMenuBtn.setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		try {
			// Reports the view with a flag that is true only in the LOGGED_IN state; a
			// NullPointerException from the tracking call is logged instead of thrown, so the
			// activity still starts.
			Omniture.getInstance(getApplication()).trackChannelsView(application.getNativeState() == SSTVApplication.State.LOGGED_IN);
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException in Omniture");
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// Registered here and removed in onPause, so onSSTVEvent is called only while the activity
		// is in the foreground.
		application.registerOnSSTVEventListener(this);

		// Refreshed on every resume, because login state or owned subscriptions may have changed
		// while another activity was on top.
		updateSubscriptionsDisplay();
		toggleLoginBtn();

		// A caller can ask for a dialog on arrival through the dialog_id extra; -1 means absent,
		// and only ids above zero are shown, so 0 is ignored as well.
		int displayDialog = getIntent().getIntExtra("dialog_id", -1);
		// The extra is removed after it is read so that a later resume of the same intent does not
		// show the dialog again.
		getIntent().removeExtra("dialog_id");
		Log.d(TAG, "onResume - displayDialog = " + displayDialog);
		if (displayDialog > 0) {
			showDialog(displayDialog);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		application.unregisterOnSSTVEventListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any cached dialog that is still attached, so no dialog window outlives the
		// activity, and clears the field.
		if (purchaseNotAllowedDialog != null) {
			purchaseNotAllowedDialog.dismiss();
			purchaseNotAllowedDialog = null;
		}
		if (overlappingSubscriptionsDialog != null) {
			overlappingSubscriptionsDialog.dismiss();
			overlappingSubscriptionsDialog = null;
		}
		if (logoutDialog != null) {
			logoutDialog.dismiss();
			logoutDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sign_in_layout:
				// Both sign-in and sign-up first check device authorization; an unauthorized
				// device gets a plain alert whose button only closes it.
				if (!isDeviceAuthorized()) {
					new AlertDialog.Builder(this)
							.setTitle("Device Unauthorized")
							.setMessage("Your device is not authorized for this feature").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				} else {
					// The boolean picks the flow that CheckBlackListAsyncTask continues with:
					// false here for sign-in, true below for sign-up.
					new CheckBlackListAsyncTask(false).execute();
				}
				break;
			case R.id.sign_up_layout:
				if (!isDeviceAuthorized()) {
					new AlertDialog.Builder(this)
							.setTitle("Device Unauthorized")
							.setMessage("Your device is not authorized for this feature").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				} else {
					new CheckBlackListAsyncTask(true).execute();
				}
				break;
			case R.id.sign_out_layout:
				// Sign-out asks for confirmation through dialog 4, which onCreateDialog builds
				// with createLogoutDialog; the button is meant to be visible only when logged in.
				if (application.getNativeState() == SSTVApplication.State.LOGGED_IN) {
					showDialog(4);
				} else
					Log.w(TAG, "Should no happen !!");
				break;

			case R.id.buy_subscription1_layout:
				// The index picks the first or second product slot; onGoogleSubscriptionClick maps
				// it to a product id according to the user's client type.
				onGoogleSubscriptionClick(0);
				break;
			case R.id.buy_subscription2_layout:
				onGoogleSubscriptionClick(1);
				break;

			case R.id.manage_subscription_layout:
				manageSubscription();
				break;

			case R.id.vodafone_faq_text:
				// Both help links join the configured content host with a fixed relative path and
				// open it in the in-app browser under the given title.
				startBrowserActivityForURL(application.ssmtvHosts.contentHost + "android/html/faqs.html", "FAQs");
				break;

			case R.id.info_msg1:
				startBrowserActivityForURL(application.ssmtvHosts.contentHost + "android/html/terms.html", "Terms and Conditions");
				break;
			case R.id.BtnMenu:
				// Goes through this class's override of openOptionsMenu, which also handles
				// extra-large screens.
				openOptionsMenu();	
				break;
		}
	}

	/**
	 * Opens Google Play subscription management only for logged-in users; logged-out users get
	 * dialog 6, which asks them to sign in first.
	 */
	private void manageSubscription() {
		if (application.getNativeState() == SSTVApplication.State.LOGGED_IN) {
			final SSTVApplication.UserInfo userinfo = application.getUserInfo();
			Log.d(TAG, "manageSubscription, user client type: " + userinfo.clientType);
			
			switch (userinfo.clientType) {
				case VODAFONE:
					Log.w(TAG, "should not happen");
					break;
				case LEGACY:
					// LEGACY users go straight to the store page without checking their owned
					// products, unlike the pack client types below.
					startManageGooglePlaySubscription();
					break;
				case PACKS:
					// For both pack types an empty subscribedProducts list shows dialog 10, the
					// no-subscription-to-manage notice, instead of opening the store.
					if (userinfo.subscribedProducts.size() > 0)
						startManageGooglePlaySubscription();
					else
						showDialog(10);
					break;
				case LIMA_PACKS:
					if (userinfo.subscribedProducts.size() > 0)
						startManageGooglePlaySubscription();
					else
						showDialog(10);
					break;
				// UNKNOWN has no case here, so it lands in this branch and only logs.
				default:
					Log.w(TAG, "manageSubscription - should not end up here: clientType = " + userinfo.clientType);
					break;
			}
		} else {
			showDialog(6);
		}
	}

	/**
	 * Picks the product to buy from the user's client type and the slot index; the guard order
	 * matters: not logged in shows dialog 5, a purchase still waiting to be posted shows dialog
	 * 31, and missing subscription support shows dialog 13, all before any product is chosen.
	 */
	private void onGoogleSubscriptionClick(int subscriptionIndex) {
		Log.d(TAG, "onGoogleSubscriptionClick - START, state = " + application.getNativeState() + ", clientType: " + application.getUserInfo().clientType);
		if (application.getNativeState() == SSTVApplication.State.LOGGED_IN) {
			if (TransactionManager.getInstance(getApplication()).isPurchasePendingForPostTransaction()) {
				showDialog(31);
			} else if (!application.iabHelper.subscriptionsSupported()) {
				showDialog(13);
			} else {
				SSTVApplication.UserInfo userInfo = application.getUserInfo();
				Log.d(TAG, "onGoogleSubscriptionClick - check clientType: " + userInfo.clientType);
				switch (userInfo.clientType) {
					case VODAFONE:
						Log.w(TAG, "onGoogleSubscriptionClick while vodafone customer, should not happen");
						break;
					case PACKS:
						if (subscriptionIndex == 0)
							purchaseGoogleSubscription("com.sky.sstv.google.monthly.subscription.pack1", false);
						else
							purchaseGoogleSubscription("com.sky.sstv.google.monthly.subscription.pack2", false);
						break;
					case LIMA_PACKS:
					// UNKNOWN uses the lima pack products, matching how updateSubscriptionsDisplay
					// labels the two slots for that type.
					case UNKNOWN:
						if (subscriptionIndex == 0)
							purchaseGoogleSubscription("com.sky.sstv.google.monthly.subscription.limapack1", false);
						else
							purchaseGoogleSubscription("com.sky.sstv.google.monthly.subscription.limapack2", false);
						break;
					case LEGACY:
						// LEGACY offers a single product and only to users who own no
						// subscription; anyone with a subscribed product gets the
						// purchase-not-allowed dialog 21.
						if (userInfo.subscribedProducts.size() == 0)
							purchaseGoogleSubscription("com.sky.sstv.google.monthly.subscription", false);
						else
							showDialog(21);
						break;
					default:
						break;
				}
			}
		} else {
			showDialog(5);
		}
	}

	// when overlapConfirmed is true the overlapping packs check is skipped
	private void purchaseGoogleSubscription(String targettedProductId, boolean overlapConfirmed) {
		Log.d(TAG, "purchaseGoogleSubscription - START");

		// Already subscribed to this SKU ?
		if (application.userOwnsSubscription(targettedProductId)) {
			showDialog(21);
		} else {
			// By precedence this reads overlapConfirmed OR none of the four overlap cases holds;
			// each case is a target from a pair (pack1/pack2 or limapack1/limapack2) while the
			// other member of that pair is owned. For example, pack1 with pack2 owned and
			// overlapConfirmed false fails the test and shows the warning; the product ids are
			// compared ignoring case.
			if (overlapConfirmed || !(targettedProductId.equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.pack1") && application.userOwnsSubscription("com.sky.sstv.google.monthly.subscription.pack2")) && !(targettedProductId.equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.pack2") && application.userOwnsSubscription("com.sky.sstv.google.monthly.subscription.pack1"))
					&& !(targettedProductId.equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.limapack2") && application.userOwnsSubscription("com.sky.sstv.google.monthly.subscription.limapack1")) && !(targettedProductId.equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.limapack1") && application.userOwnsSubscription("com.sky.sstv.google.monthly.subscription.limapack2"))) {
				// Step forward: proceed on Google Play transaction
				Log.d(TAG, "purchaseGoogleSubscription - launchPurchaseFlow");
				proceedToBuySubscription(targettedProductId);
			} else {
				// Spit warning message about overlapping packs
				Log.d(TAG, "purchaseGoogleSubscription - overlapping packs !!");
				showDialog(32);
				// The overlap dialog's Subscribe button calls back into this method with
				// overlapConfirmed true, which skips this check on the second pass.
				createAndShowOverlappingSubscriptionsDialog(targettedProductId);
			}
		}
	}

	/**
	 * Shows either the sign-in and sign-up rows or the sign-out row, which includes the user's
	 * email, and switches the FAQ, manage and terms texts between the two states.
	 */
	protected void toggleLoginBtn() {
		Log.d(TAG, "State = " + application.getNativeState());
		if (application.getNativeState() == SSTVApplication.State.LOGGED_IN) {
			signInLayout.setVisibility(View.GONE);
			signUpLayout.setVisibility(View.GONE);
			signOutLayout.setVisibility(View.VISIBLE);
			// Reads the email from the current user info each time, so signing in as another
			// account updates the label on the next refresh.
			signOutTxt.setText("Sign out from " + application.getUserInfo().email);

			vodafoneFAQText.setVisibility(View.VISIBLE);
			vodafoneManageSubText.setVisibility(View.VISIBLE);
			vodafoneTAndCText.setVisibility(View.GONE);
		} else {
			signInLayout.setVisibility(View.VISIBLE);
			signUpLayout.setVisibility(View.VISIBLE);
			signOutLayout.setVisibility(View.GONE);

			vodafoneFAQText.setVisibility(View.GONE);
			vodafoneManageSubText.setVisibility(View.GONE);
			vodafoneTAndCText.setVisibility(View.VISIBLE);
		}
	}

	// Update UI according to subscriptions returned from Google Play
	// and VF subscriptions status, if applicable
	private void updateSubscriptionsDisplay() {		
		final SSTVApplication.UserInfo userinfo = application.getUserInfo();
		
		// The alternative-billing layout replaces the Google Play layout only when that
		// subscription is active and no Google subscription is; when both are active, the Google
		// Play branch below is used.
		if (userinfo.isVodafoneActive && !userinfo.isGoogleActive) {
			googlePlayLayout.setVisibility(View.GONE);
			vodafoneLayout.setVisibility(View.VISIBLE);
		} else {
			Constants.ClientType clientType = userinfo.clientType;
			// unknown client type is handled as lima packs
			if (userinfo.clientType == Constants.ClientType.UNKNOWN) {
				// Changes only the local copy used by the switch; userinfo.clientType is left as
				// UNKNOWN.
				clientType = Constants.ClientType.LIMA_PACKS;
			}
			switch (clientType) {
				case LEGACY:
					googlePlayLayout.setVisibility(View.VISIBLE);
					vodafoneLayout.setVisibility(View.GONE);

					// LEGACY reuses the first slot for its single product and hides the
					// description and the second buy button; it does not reset the second slot's
					// texts, which stay hidden.
					googleSubscription1NameText.setText(R.string.sub_legacy_name);
					googleSubscription1DescText.setVisibility(View.GONE);
					// The subscribed marker for each slot is visible only when the user owns that
					// slot's product id, and is set again on every refresh.
					if (application.userOwnsSubscription("com.sky.sstv.google.monthly.subscription"))
						googleSubscription1SubscribedText.setVisibility(View.VISIBLE);
					else
						googleSubscription1SubscribedText.setVisibility(View.GONE);
					// no need for this buy button
					buyGoogleSubscription2Layout.setVisibility(View.GONE);
					break;
				case PACKS:
					googlePlayLayout.setVisibility(View.VISIBLE);
					vodafoneLayout.setVisibility(View.GONE);

					googleSubscription1NameText.setText(R.string.sub_pack1_name);
					googleSubscription1DescText.setText(R.string.sub_pack1_desc);
					googleSubscription1DescText.setVisibility(View.VISIBLE);
					if (application.userOwnsSubscription("com.sky.sstv.google.monthly.subscription.pack1"))
						googleSubscription1SubscribedText.setVisibility(View.VISIBLE);
					else
						googleSubscription1SubscribedText.setVisibility(View.GONE);

					googleSubscription2NameText.setText(R.string.sub_pack2_name);
					googleSubscription2DescText.setText(R.string.sub_pack2_desc);
					googleSubscription2DescText.setVisibility(View.VISIBLE);
					if (application.userOwnsSubscription("com.sky.sstv.google.monthly.subscription.pack2"))
						googleSubscription2SubscribedText.setVisibility(View.VISIBLE);
					else
						googleSubscription2SubscribedText.setVisibility(View.GONE);

					// make sure to have the 2 buy buttons
					buyGoogleSubscription2Layout.setVisibility(View.VISIBLE);
					break;
				case UNKNOWN:
				case LIMA_PACKS:
					googlePlayLayout.setVisibility(View.VISIBLE);
					vodafoneLayout.setVisibility(View.GONE);

					googleSubscription1NameText.setText(R.string.sub_lima_pack1_name);
					googleSubscription1DescText.setText(R.string.sub_lima_pack1_desc);
					googleSubscription1DescText.setVisibility(View.VISIBLE);
					if (application.userOwnsSubscription("com.sky.sstv.google.monthly.subscription.limapack1"))
						googleSubscription1SubscribedText.setVisibility(View.VISIBLE);
					else
						googleSubscription1SubscribedText.setVisibility(View.GONE);

					googleSubscription2NameText.setText(R.string.sub_lima_pack2_name);
					googleSubscription2DescText.setText(R.string.sub_lima_pack2_desc);
					googleSubscription2DescText.setVisibility(View.VISIBLE);
					if (application.userOwnsSubscription("com.sky.sstv.google.monthly.subscription.limapack2"))
						googleSubscription2SubscribedText.setVisibility(View.VISIBLE);
					else
						googleSubscription2SubscribedText.setVisibility(View.GONE);
					buyGoogleSubscription2Layout.setVisibility(View.VISIBLE);
					break;
				case VODAFONE:
					// do not show buy options
					googlePlayLayout.setVisibility(View.GONE);
					vodafoneLayout.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d(TAG, "onCreateDialog " + id);
		Dialog dialog = null;
		switch (id) {
			case 5:
				dialog = createLoginToPurchaseDialog();
				break;
			case 6:
				dialog = createLoginToManageDialog();
				break;
			case 21:
				// Built lazily into a field so onDestroy can dismiss it; if building throws, the
				// field stays null and null is returned for this id.
				if (purchaseNotAllowedDialog == null)
					createPurchaseNotAllowedDialog();
				dialog = purchaseNotAllowedDialog;
				break;
			case 15:
				// The two trailing flags are passed to the base helper
				// createInformativeOnlyDialog, which decides what they do.
				dialog = createInformativeOnlyDialog(R.string.sign_up_success_title, R.string.sign_up_success_content, false, true);
				break;
			case 4:
				if (logoutDialog == null)
					createLogoutDialog();
				dialog = logoutDialog;
				break;
			case 10:
				dialog = createInformativeOnlyDialog(R.string.subscription, R.string.no_subscription_to_manage, true, false);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Builds a non-cancelable notice with one OK button and stores it in purchaseNotAllowedDialog;
	 * any exception is logged and leaves the field null.
	 */
	private void createPurchaseNotAllowedDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.purchase_not_allowed_title));
			builder.setMessage(getResources().getString(R.string.purchase_not_allowed_content));
			builder.setCancelable(false);
			builder.setNeutralButton("OK", null);
			purchaseNotAllowedDialog = builder.create();
		} catch (Exception E) {
			Log.w(TAG, "Exception in createPurchaseNotAllowedDialog: " + E);
		}
	}

	/**
	 * Builds and shows a new warning each time instead of using a managed dialog, because its
	 * buttons capture the target product id; each call replaces the previous field value.
	 */
	private void createAndShowOverlappingSubscriptionsDialog(final String targettedProductIdea) {
		final DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Manage subscriptions opens the store page so the user can handle the pack they
				// already own.
				startManageGooglePlaySubscription();
				dialog.dismiss();
			}
		};
		final DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Subscribe re-enters purchaseGoogleSubscription with overlapConfirmed true, so
				// the same product goes through the ownership check but not the overlap check.
				purchaseGoogleSubscription(targettedProductIdea, true);
				dialog.dismiss();
			}
		};

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.information_dialog_title));
			builder.setMessage(getResources().getString(R.string.overlapping_packs_content));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.manage_subscriptions, negativeButtonListener);
			builder.setPositiveButton(R.string.subscribe, positiveButtonListener);
			overlappingSubscriptionsDialog = builder.create();
			overlappingSubscriptionsDialog.show();
		} catch (Exception E) {
			Log.w(TAG, "Exception in createPurchaseNotAllowedDialog: " + E);
		}
	}

	/**
	 * Builds the sign-out confirmation into logoutDialog; No has no listener and only closes the
	 * dialog.
	 */
	private void createLogoutDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(null);
			builder.setMessage(getResources().getString(R.string.sure_to_sign_out));
			builder.setCancelable(false);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Logs out through the application, then refreshes this screen at once instead
					// of waiting for an event or a resume.
					application.logout();
					onUserInfoUpdated();
				}
			});
			builder.setNegativeButton("No", null);
			logoutDialog = builder.create();
		} catch (Exception e) {
			Log.w(TAG, "Exception in createLogoutDialog(): " + e);
		}
	}

	/**
	 * Built fresh whenever onCreateDialog asks for id 5; returns null if the builder throws.
	 */
	private Dialog createLoginToPurchaseDialog() {
		AlertDialog alertDialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(null);
			builder.setMessage(getResources().getString(R.string.login_to_purchase));
			builder.setCancelable(false);
			builder.setNeutralButton("OK", null);
			alertDialog = builder.create();
		} catch (Exception E) {
			Log.w(TAG, "Exception in createLoginToPurchaseDialog: " + E);
		}
		return alertDialog;
	}

	private Dialog createLoginToManageDialog() {
		AlertDialog alertDialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(null);
			builder.setMessage(getResources().getString(R.string.login_to_manage));
			builder.setCancelable(false);
			builder.setNeutralButton("OK", null);
			alertDialog = builder.create();
		} catch (Exception E) {
			Log.w(TAG, "Exception in createLoginToManageDialog: " + E);
		}
		return alertDialog;
	}

	/**
	 * Shared refresh path for the logout button, events 40000 and 40001, and login results; it
	 * redraws both the subscription area and the login rows.
	 */
	protected void onUserInfoUpdated() {
		Log.d(TAG, "onUserInfoUpdated");
		updateSubscriptionsDisplay();
		toggleLoginBtn();
	}

	/**
	 * The framework does not open the options menu on extra-large screens, so the size bits are
	 * briefly set to LARGE and then restored. For example, an extra-large value of 4 is above
	 * LARGE's 3, so the whole screenLayout is set to LARGE during the call and restored to its
	 * saved value afterwards.
	 */
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Receives the billing result after onActivityResult passes it to the IabHelper; failures are
	 * logged and tracked by response code, and successes are queued for posting.
	 */
	final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Log.w(TAG, "Error purchasing: " + result);
				switch (result.getResponse()) {
					// Cancellation records cancelled_purchase with no dialog; every other failure
					// records sale_failed, and only response -1001 also shows dialog 7.
					case -1005:
						// user tapped BACK/Cancel button
						facebookLogger.logEvent("cancelled_purchase");
						AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "cancelled_purchase", "", "");
						Log.i(TAG, "AdX - Event cancelled_purchase");
						break;
					case -1001:
						showDialog(7);
						facebookLogger.logEvent("sale_failed");
						AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "sale_failed", "", "");
						Log.i(TAG, "AdX - Event sale_failed");
						Log.i(TAG, "sent tracking event sale_failed !");
						break;
					case 5:
						Log.e(TAG, "OnIabPurchaseFinishedListener Error: 5");
						facebookLogger.logEvent("sale_failed");
						AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "sale_failed", "", "");
						Log.i(TAG, "AdX - Event sale_failed");
						Log.i(TAG, "sent tracking event sale_failed !");
						break;
					case 7:
						Log.e(TAG, "OnIabPurchaseFinishedListener Error: 7");
						facebookLogger.logEvent("sale_failed");
						AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "sale_failed", "", "");
						Log.i(TAG, "AdX - Event sale_failed");
						Log.i(TAG, "sent tracking event sale_failed !");
						break;
					default:
						Log.w(TAG, "OnIabPurchaseFinishedListener unmanaged response: " + result.getResponse());
						facebookLogger.logEvent("sale_failed");
						AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "sale_failed", "", "");
						Log.i(TAG, "AdX - Event sale_failed");
						Log.i(TAG, "sent tracking event sale_failed !");
						break;
				}
			} else if (verifyDeveloperPayload(purchase)) {

				Log.d(TAG, "Purchase successful.");
				// The purchase is handed to TransactionManager for posting;
				// onGoogleSubscriptionClick blocks new purchases while TransactionManager reports
				// one pending.
				TransactionManager tm = TransactionManager.getInstance(getApplicationContext());
				tm.pushNewPurchaseForPosting(purchase);

			} else {
				Log.e(TAG, "Error purchasing. Authenticity verification failed.");
			}
		}
	};

	// the developer payload is not verified
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * Starts the Google Play purchase flow; when the IabHelper setup is not done or subscriptions
	 * are unsupported it shows dialog 7 and does not launch anything.
	 */
	private void proceedToBuySubscription(String targettedProductId) {
		Log.d(TAG, "Start Google subscription journey");

		// a check is made in case the helper isn't initialized yet
		if (!application.isIabHelperSetupDone()) {
			Log.w(TAG, "proceedToBuySubscription - iabHelper not setup yet");
			showDialog(7);
			return;
		}

		if (!application.iabHelper.subscriptionsSupported()) {
			showDialog(7);
		} else {
			Log.v(TAG, "Making billing request");
			try {
				// Product ids starting with android.test use the plain in-app purchase flow, and
				// all others use the subscription flow with an empty developer payload.
				if (targettedProductId.startsWith("android.test"))
					application.iabHelper.launchPurchaseFlow(this, targettedProductId, 12345, purchaseFinishedListener);
				else
					application.iabHelper.launchSubscriptionPurchaseFlow(this, targettedProductId, 12345, purchaseFinishedListener, "");
			} catch (IabHelper.IabAsyncInProgressException e) {
				// Another billing operation was already running, so this request is dropped with
				// only a log entry and no dialog.
				Log.e(TAG, "iabHelper raised IabAsyncInProgressException");
			}
		}
	}

	private void startManageGooglePlaySubscription() {
		Log.d(TAG, "Manage Google subscription");
		Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
		// The market scheme opens this app's own store page through its package name; with no
		// activity to handle it, dialog 13 is shown.
		playStoreIntent.setData(Uri.parse("market://details?id=" + application.getApplicationInfo().packageName));
		try {
			startActivity(playStoreIntent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Google Play is not available");
			showDialog(13);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult, request=" + requestCode + ", result=" + resultCode);
		// Billing results go to the IabHelper first; only results it does not consume get the
		// normal handling below.
		boolean consumed = false;
		if (application.isIabHelperSetupDone()) {
			Log.d(TAG, "onActivityResult, iab helper setup is done");
			consumed = application.iabHelper.handleActivityResult(requestCode, resultCode, data);
		}

		if (!consumed) {
			super.onActivityResult(requestCode, resultCode, data);
			// Result codes 100 and 201 from a child activity are passed to this activity's caller,
			// and this activity then finishes.
			if (resultCode == 100) {
				setResult(100);
				finish();
			} else if (resultCode == 201) {
				setResult(201);
				finish();
			}
			// Request code 4 refreshes the login rows after the activity started with it returns,
			// since the login state may have changed.
			if (requestCode == 4) {
				toggleLoginBtn();
			}
		} else
			Log.d(TAG, "onActivityResult handled by IABUtil.");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Depends on R.menu.menu having at least two items: the first is hidden and the second
		// shown on this screen.
		getMenuInflater().inflate(R.menu.menu, menu);
		menu.getItem(0).setVisible(false);
		menu.getItem(1).setVisible(true);
		return true;
	}

	@Override
	public boolean onSSTVEvent(int id, int code) {
		Log.i(TAG, "SSTV Callback received - ID: " + id + " ; code: " + code);
		switch (id) {
			case 40000:
				onUserInfoUpdated();
				break;
			case 40001:
				handleUserLoginEvent(code);
				break;
			case 40002:
				handleVodafoneActivationEvent(code);
				return true;
			default:
				Log.v(TAG, "This Activity does not handle this callback ID: " + id);
				break;
		}
		return super.onSSTVEvent(id, code);
	}

	private void handleVodafoneActivationEvent(int code) {
		// Code 200 needs no action; any other code closes dialogs 29 and 27 if they are showing
		// and then shows the activation error dialog.
		if (code != 200) {
			// we have a problem with vodafone account activation
			try {
				// dismissDialog throws when that id was never shown, so each dismissal has its own
				// try, and a missing dialog does not stop the next step.
				dismissDialog(29);
			} catch (Exception e) {
			}
			try {
				dismissDialog(27);
			} catch (Exception e) {
			}
			showVodafoneActivationErrorDialog(code);
		}
	}

	@Override
	protected void handleUserLoginEvent(int code) {
		// Refreshes this screen before the base class handles the login result code.
		onUserInfoUpdated();
		super.handleUserLoginEvent(code);
	}

}
