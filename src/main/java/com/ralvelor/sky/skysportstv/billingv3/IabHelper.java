package com.ralvelor.sky.skysportstv.billingv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Provides convenience methods for in-app billing (billing API version 3). Create one instance
 * with the application context, call startSetup, then launch purchases with launchPurchaseFlow or
 * launchSubscriptionPurchaseFlow; the Activity that launched one must pass its onActivityResult to
 * handleActivityResult, which reports the purchase to the OnIabPurchaseFinishedListener.
 * One purchase flow runs at a time: launching another while one waits for its result throws
 * IabAsyncInProgressException.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// Billing response codes of the store
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper error codes
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	// Item types
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final int API_VERSION = 3;

	private Context mContext;
	private BillingService mService = null;
	private boolean mSetupDone = false;
	private boolean mSubscriptionsSupported = false;
	private boolean mAsyncInProgress = false;

	// Request code, item type and listener of the purchase flow launched last
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	/**
	 * base64PublicKey is the store's public key of the app. It is not used: purchases are not
	 * verified on the device, the service checks them when they are posted.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		Log.d(TAG, "IAB helper created.");
	}

	/** Callback for setup process. */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/** Callback that notifies when a purchase is finished. info is null unless result is a success. */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** Thrown when a purchase flow is launched while another one waits for its result. */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * Finds the store's billing service and asks it for billing v3 support of in-app items and
	 * subscriptions. The listener is called before this returns: success, or 3 (billing
	 * unavailable) when no store is found or it does not support billing v3, or -1001 when the
	 * service fails.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Log.d(TAG, "Starting in-app billing setup.");
		mService = findBillingService();
		if (mService == null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		String packageName = mContext.getPackageName();
		try {
			int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
				return;
			}
			response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
			mSubscriptionsSupported = (response == BILLING_RESPONSE_RESULT_OK);
			Log.d(TAG, "Subscriptions " + (mSubscriptionsSupported ? "" : "NOT ") + "available.");
		} catch (RemoteException e) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
			return;
		}
		mSetupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/** The store's billing service, as the store registers it for java.util.ServiceLoader; null if none. */
	private BillingService findBillingService() {
		Iterator<BillingService> services = ServiceLoader.load(BillingService.class, BillingService.class.getClassLoader()).iterator();
		return services.hasNext() ? services.next() : null;
	}

	/** True once setup found that the store supports subscriptions. */
	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, "");
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Asks the store for the purchase screen of sku and starts it from act for result with
	 * requestCode. When the store refuses (its response code), subscriptions are not available
	 * (-1009) or the service fails or is missing (-1001), the listener is called at once and no
	 * screen starts.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start launchPurchaseFlow because another purchase flow is in progress.");
		}
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service not connected."), null);
			return;
		}
		try {
			Log.d(TAG, "Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt(BillingService.RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Log.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			Intent buyIntent = buyIntentBundle.getParcelable(BillingService.RESPONSE_BUY_INTENT);
			Log.d(TAG, "Launching buy intent for " + sku + ". Request code: " + requestCode);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			mAsyncInProgress = true;
			act.startActivityForResult(buyIntent, requestCode);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException while launching purchase flow for sku " + sku);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Handles the store screen's answer to a purchase flow. Returns false when requestCode is not
	 * the one of the last launched flow (the Activity handles the result itself). Otherwise the
	 * listener gets: success and the Purchase (RESULT_OK with response 0 and readable purchase
	 * data), -1002 (no or unreadable data), the store's response code (RESULT_OK with a non-zero
	 * code, e.g. 5 or 7), -1005 (RESULT_CANCELED: the user did not pay) or -1006 (any other result).
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode) return false;

		mAsyncInProgress = false;
		IabResult result;
		if (data == null) {
			Log.e(TAG, "Null data in IAB activity result.");
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
			mPurchaseListener.onIabPurchaseFinished(result, null);
			return true;
		}

		int responseCode = data.getIntExtra(BillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(BillingService.RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(BillingService.RESPONSE_INAPP_SIGNATURE);
			Log.d(TAG, "Successful resultcode from purchase activity. Purchase data: " + purchaseData);
			Purchase purchase;
			try {
				if (purchaseData == null) throw new JSONException("no purchase data");
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse purchase data: " + e.getMessage());
				mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
			mPurchaseListener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d(TAG, "Purchase canceled - Response: " + getResponseDesc(responseCode));
			mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			Log.e(TAG, "Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
			mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Returns a human-readable description for the given response code, e.g. "7:Item Already
	 * Owned" or "-1005:User cancelled".
	 */
	public static String getResponseDesc(int code) {
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] iabHelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
				+ "-1009:Subscriptions not available").split("/");
		if (code <= IABHELPER_ERROR_BASE) {
			int index = IABHELPER_ERROR_BASE - code;
			if (index >= 0 && index < iabHelperMsgs.length) return iabHelperMsgs[index];
			return String.valueOf(code) + ":Unknown IAB Helper Error";
		} else if (code < 0 || code >= iabMsgs.length) {
			return String.valueOf(code) + ":Unknown";
		}
		return iabMsgs[code];
	}
}
