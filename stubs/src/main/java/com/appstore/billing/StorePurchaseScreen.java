// Stand-in for the app store's purchase screen, started by the Intent that StoreBillingService
// gives. It answers UNPAID: it finishes at once with RESULT_CANCELED and response code 1 (user
// cancelled), so nothing is ever granted.
package com.appstore.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvelor.sky.skysportstv.billingv3.BillingService;

public class StorePurchaseScreen extends Activity {

	private static final String TAG = "StorePurchaseScreen";

	static final String EXTRA_SKU = "sku";
	static final String EXTRA_TYPE = "type";
	static final String EXTRA_PAYLOAD = "developerPayload";

	private static final int RESULT_USER_CANCELED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sku = getIntent().getStringExtra(EXTRA_SKU);
		Log.i(TAG, "Purchase of " + sku + " (" + getIntent().getStringExtra(EXTRA_TYPE) + ") not paid: user cancelled");
		Intent answer = new Intent();
		answer.putExtra(BillingService.RESPONSE_CODE, RESULT_USER_CANCELED);
		setResult(RESULT_CANCELED, answer);
		finish();
	}
}
