/*
 * Tests the in-app purchase path from the info screen's buy row to the replacement server: cancel,
 * store errors, a paid purchase, a repeated order, an unconfirmed token and a backend outage.
 * setUp clears TransactionManager's singleton by reflection, starts the server, logs the
 * LIMA_PACKS account in and builds InfoActivity. buy clicks the first buy row and captures the
 * store's purchase Intent, and paid or answer build the result the store would return. The tests
 * feed that result to InfoActivity through receiveResult, then read the TransactionManager state,
 * the app's entitlement check and counts of matching ShadowLog messages.
 */
package com.ralvelor.sky.skysportstv.billingv3;

import static com.ralvelor.sky.skysportstv.activities.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.appstore.billing.StoreBillingService;
import com.appstore.billing.StorePurchaseScreen;
import com.ralvelor.sky.skysportstv.SSTVApplication;
import com.ralvelor.sky.skysportstv.activities.InfoActivity;
import com.ralvelor.sky.skysportstv.activities.TestSupport;
import com.ralvelor.sky.skysportstv.backend.ReplacementServer;
import com.ralvelor.sky.skysportstv.billingv3.TransactionManager.TransactionState;
import com.ralvelor.sky.skysportstv.google.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * A buy click on the info screen of a logged-in LIMA_PACKS user runs the store
 * flow; a purchase the store grants goes through TransactionManager to the replacement server,
 * which asks the store whether it was paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

	/**
	 * The SKU of the first buy row; buy checks that the purchase Intent carries it.
	 */
	private static final String SKU = "com.sky.sstv.google.monthly.subscription.limapack1";

	private ReplacementServer server;
	private SSTVApplication app;
	private InfoActivity info;

	@Before
	public void setUp() throws Exception {
		// TransactionManager is a singleton bound to the first application; each test has a new one
		Field instance = TransactionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = TestSupport.startServer();
		TestSupport.logIn(server, "lima@example.com", "lima-pass");
		app = TestSupport.app();
		info = Robolectric.buildActivity(InfoActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Clicks the first buy row; returns the store's purchase screen that the helper started. */
	private IntentForResult buy() {
		info.findViewById(R.id.buy_subscription1_layout).performClick();
		IntentForResult started = shadowOf(info).getNextStartedActivityForResult();
		// The purchase screen is started for result with request code 12345. The same Intent is
		// later passed back to receiveResult.
		assertEquals(12345, started.requestCode);
		assertEquals(SKU, started.intent.getStringExtra("sku"));
		return started;
	}

	/**
	 * The answer a store that was paid would give to its purchase screen, and the store's record
	 * of that payment (test code only).
	 */
	@SuppressWarnings("unchecked")
	private static Intent paid(Intent screen, String orderId) throws Exception {
		// Adds an entry to the store's static paidPurchases map, keyed by purchase token with the
		// SKU as value, so the server's check with the store finds this order paid.
		Field record = StoreBillingService.class.getDeclaredField("paidPurchases");
		record.setAccessible(true);
		((Map<String, String>) record.get(null)).put("token-" + orderId, screen.getStringExtra("sku"));
		return answer(screen, orderId);
	}

	/** A purchase screen's answer with a purchase token the store never confirmed. */
	private static Intent answer(Intent screen, String orderId) throws Exception {
		// The purchase data holds orderId, the screen's SKU as productId, and the token "token-"
		// plus the order id. For example, order-1 gives token-order-1, the same key that paid
		// records.
		String data = new JSONObject().put("orderId", orderId).put("productId", screen.getStringExtra("sku"))
				.put("purchaseToken", "token-" + orderId).toString();
		// Response code 0 together with purchase data and a signature is the shape of a completed
		// purchase. The error test uses code 7 and data that cannot be read instead.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", "signature");
	}

	private TransactionManager transactions() {
		return TransactionManager.getInstance(app);
	}

	/**
	 * Counts log entries under the tag whose message contains the text. A message is counted once
	 * however often the text appears in it.
	 */
	private static int logged(String tag, String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) count++;
		}
		return count;
	}

	@Test
	public void unpaidStoreEndsInACancelledPurchaseAndPostsNothing() {
		IntentForResult started = buy();
		// Without a payment record the store screen finishes during create with RESULT_CANCELED.
		// Its code and data are then handed to InfoActivity as the activity result.
		Activity screen = Robolectric.buildActivity(StorePurchaseScreen.class, started.intent).create().get();
		assertTrue(screen.isFinishing());
		shadowOf(info).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		// A cancel logs exactly one cancelled_purchase event, leaves nothing pending, keeps the
		// state at NONE and grants no entitlement.
		assertEquals(1, logged("AppEventsLogger", "cancelled_purchase"));
		assertFalse(transactions().isPurchasePendingForPostTransaction());
		assertEquals(TransactionState.NONE, transactions().getTransactionState());
		assertFalse(app.userOwnsSubscription(SKU));
	}

	@Test
	public void storeErrorCodeAndUnreadablePurchaseDataAreFailedSales() {
		IntentForResult started = buy();
		// Response code 7 is reported as an error with the code in the message.
		shadowOf(info).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		assertEquals(1, logged(InfoActivity.TAG, "OnIabPurchaseFinishedListener Error: 7"));

		// Purchase data with only an orderId is reported as -1002. Together with the code-7 case,
		// that makes two sale_failed events.
		shadowOf(info).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"order-0\"}"));
		assertEquals(1, logged(InfoActivity.TAG, "unmanaged response: -1002"));
		assertEquals(2, logged("AppEventsLogger", "sale_failed"));
		assertFalse(transactions().isPurchasePendingForPostTransaction());
	}

	@Test
	public void paidPurchaseIsDeliveredOnceAndTheSameOrderAgainIsRefused() throws Exception {
		IntentForResult started = buy();
		Intent answer = paid(started.intent, "order-1");
		shadowOf(info).receiveResult(started.intent, Activity.RESULT_OK, answer);

		// Delivery to the server is asynchronous, so the test polls the entitlement while running
		// the main looper.
		waitUntil("entitlement", () -> app.userOwnsSubscription(SKU));
		assertEquals(TransactionState.DONE_OK, transactions().getTransactionState());
		assertFalse(transactions().isPurchasePendingForPostTransaction());
		// Exactly one conversion event, with the monthly lima1 price in GBP, is logged for the
		// delivered purchase.
		assertEquals(1, logged("AdXConnect", "event ftp_kysportstv_iap_monthly_lima1 value=5.99 currency=GBP"));
		// the info screen's row says so at once
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, info.findViewById(R.id.subscription1_subscribed).getVisibility());

		// the store hands the same order in again: the service answers 406 and it is dropped
		shadowOf(info).receiveResult(started.intent, Activity.RESULT_OK, answer);
		waitUntil("406", () -> transactions().getTransactionState() == TransactionState.NOT_ACCEPTABLE);
		assertFalse(transactions().isPurchasePendingForPostTransaction());
		assertEquals(1, logged("AppEventsLogger", "sale_failed"));
	}

	@Test
	public void purchaseTokenTheStoreDidNotConfirmIsRefused() throws Exception {
		IntentForResult started = buy();
		// Without paid, the token is absent from the store's record and the server answers 406. No
		// entitlement follows.
		shadowOf(info).receiveResult(started.intent, Activity.RESULT_OK, answer(started.intent, "order-3"));
		waitUntil("406", () -> transactions().getTransactionState() == TransactionState.NOT_ACCEPTABLE);
		assertFalse(app.userOwnsSubscription(SKU));
	}

	@Test
	public void serviceDownIsRetriedThreeTimesThenDeliveredAfterTheNextLogin() throws Exception {
		// With the service down, every post of the purchase fails.
		server.setServiceDown(true);
		IntentForResult started = buy();
		shadowOf(info).receiveResult(started.intent, Activity.RESULT_OK, paid(started.intent, "order-2"));

		// Each failure logs one ERROR line. The state is RETRIAL after failures 1 and 2 and
		// ERROR_BACKEND_SERVER after the third. Idling two minutes of looper time between rounds
		// lets the scheduled retry run.
		for (int failures = 1; failures <= 3; failures++) {
			final int expected = failures;
			waitUntil("failure " + expected, () -> logged("TransactionManager", "Transaction got an ERROR") == expected);
			assertEquals(failures < 3 ? TransactionState.RETRIAL : TransactionState.ERROR_BACKEND_SERVER,
					transactions().getTransactionState());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		}
		// The sleep and ten idle minutes give any further retry time to run. The count must stay
		// at three, and the purchase stays pending with no entitlement.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(3, logged("TransactionManager", "Transaction got an ERROR"));
		assertTrue(transactions().isPurchasePendingForPostTransaction());
		assertFalse(app.userOwnsSubscription(SKU));

		// the service is back: the next login delivers it
		server.setServiceDown(false);
		// A new login with the service back delivers the pending purchase, after which nothing is
		// pending.
		TestSupport.logIn(server, "lima@example.com", "lima-pass");
		waitUntil("delivered", () -> app.userOwnsSubscription(SKU));
		assertFalse(transactions().isPurchasePendingForPostTransaction());
	}
}
