// Stand-in for the app store's billing service (billing API version 3). It answers UNPAID:
// billing and subscriptions are supported, but a purchase never grants anything by itself: its
// purchase screen (StorePurchaseScreen) always answers that the user cancelled and did not pay.
// No setting or start flag makes it paid. Registered for java.util.ServiceLoader in
// META-INF/services/com.ralvelor.sky.skysportstv.billingv3.BillingService. Its server side
// (isPurchasePaid), which the replacement backend asks before it grants a purchase, confirms only
// the purchases the store was paid for: none.
package com.appstore.billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvelor.sky.skysportstv.billingv3.BillingService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StoreBillingService implements BillingService {

	private static final String TAG = "StoreBillingService";

	/** Response codes of the store */
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;

	/** Purchase token to SKU of each purchase the store was paid for; its purchase screen adds none. */
	private static final Map<String, String> paidPurchases = new ConcurrentHashMap<String, String>();

	/** The store's confirmation that the purchase with this token was paid for this SKU. */
	public static boolean isPurchasePaid(String sku, String purchaseToken) {
		return purchaseToken != null && sku != null && sku.equals(paidPurchases.get(purchaseToken));
	}

	/** Version 3 with item type "inapp" or "subs" is supported; anything else is unavailable. */
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		if (apiVersion < 3 || !("inapp".equals(type) || "subs".equals(type))) {
			return RESULT_BILLING_UNAVAILABLE;
		}
		return RESULT_OK;
	}

	/**
	 * Answers the Intent of the purchase screen for sku, or 3 / 4 (no sku) without a screen.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		int response = isBillingSupported(apiVersion, packageName, type);
		if (response == RESULT_OK && (sku == null || sku.length() == 0)) {
			response = RESULT_ITEM_UNAVAILABLE;
		}
		answer.putInt(RESPONSE_CODE, response);
		if (response == RESULT_OK) {
			Intent screen = new Intent().setClassName(packageName, StorePurchaseScreen.class.getName());
			screen.putExtra(StorePurchaseScreen.EXTRA_SKU, sku);
			screen.putExtra(StorePurchaseScreen.EXTRA_TYPE, type);
			screen.putExtra(StorePurchaseScreen.EXTRA_PAYLOAD, developerPayload);
			answer.putParcelable(RESPONSE_BUY_INTENT, screen);
		}
		Log.d(TAG, "getBuyIntent " + sku + " (" + type + ") for " + packageName + ": " + response);
		return answer;
	}
}
