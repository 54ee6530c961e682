/*
 * Keeps a queue of store purchases and posts them one at a time, oldest first, to the backend
 * through the application object, then tracks the outcome in a shared state. A new purchase goes
 * in through pushNewPurchaseForPosting, and processPendingPurchaseToDeliver posts the head of the
 * list. The reply code comes back through onPostTransaction: success or rejection removes the
 * head, and other codes schedule retryTask on the Handler. The list, the state and the failure
 * counter are shared by all these paths, and getInstance hands out one instance per process.
 */
package com.ralvelor.sky.skysportstv.billingv3;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.AdX.tag.AdXConnect;
import com.facebook.AppEventsLogger;
import com.ralvelor.sky.skysportstv.SSTVApplication;

import java.util.ArrayList;
import java.util.Iterator;

public class TransactionManager  
{
	private static final String TAG = "TransactionManager";

	/**
	 * Created lazily by getInstance, so the context passed on the first call is the one kept.
	 */
	private static TransactionManager instance;

	/**
	 * ERROR_BACKEND_SERVER marks both a failed post and exhausted retries;
	 * checkTransactionsToDeliver restarts the retries only from this state.
	 */
	public enum TransactionState {
		NONE,
		ONGOING, 
		DONE_OK, 
		GOOGLEPLAY_FAILURE, 
		NOT_ACCEPTABLE, 
		RETRIAL, 
		ERROR_BACKEND_SERVER};

	private TransactionState		transactionState = TransactionState.NONE;
	private SSTVApplication			appContext = null;
	/**
	 * Index 0 is the purchase being posted; the success and 406 paths remove exactly that entry.
	 */
	private ArrayList<Purchase> 	pendingPurchases = null;
	private static final int MAX_FAILED_SENDING = 3; 
	/**
	 * Only checkTransactionsToDeliver resets it; a success does not, so failures add up across
	 * purchases until it runs.
	 */
	private int mFailedSendingCount = 0;                         // counter
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the instance, so
	 * retryTask runs on that thread.
	 */
	private Handler handler = new Handler();
	private AppEventsLogger facebookLogger;

	/**
	 * Reposts the head while the list is non-empty and reschedules itself while fewer than
	 * MAX_FAILED_SENDING failures are counted; an empty list cancels any queued run.
	 */
	private Runnable retryTask = new Runnable() {
		@Override
		public void run() {
			synchronized (transactionState) {

				Purchase notExpectedPurchase = null;
				if (pendingPurchases.size() > 0) {
					notExpectedPurchase = pendingPurchases.get(0);	
				}
				
				if (notExpectedPurchase != null) {
					// This can change transactionState right away, for example when the user is
					// not logged in or the post returns false.
					processPendingPurchaseToDeliver();

					if(getFailedSendingCount() < MAX_FAILED_SENDING){ // stop for 3 tentative
						Log.d("retryTask", "Retrying transaction. Transaction is: " + notExpectedPurchase);

						// Repeat the same action after 2 minutes
						handler.removeCallbacks(retryTask);
						handler.postDelayed(retryTask, 120000);					
					}
				} else {
					Log.v("retryTask", "Nothing more to do here, finishing handler");
					// unregister it
					handler.removeCallbacks(retryTask);
				}

			}
		}
	};


	protected TransactionManager(Context context) {
		// The context must be the SSTVApplication instance, otherwise the cast throws
		// ClassCastException.
		appContext      = (SSTVApplication) context;
		pendingPurchases = new ArrayList<Purchase>(0);
		facebookLogger      = AppEventsLogger.newLogger(context);
	}

	public synchronized static TransactionManager getInstance(Context context) {
		if(instance == null) {
			instance = new TransactionManager(context);
		}
		return instance;
	}

	/**
	 * Only acts when something is queued and the state is ERROR_BACKEND_SERVER, so a retry already
	 * running under RETRIAL is not started twice.
	 */
	public void checkTransactionsToDeliver() {
		Log.d(TAG, "checkTransactionsToDeliver!");
		Purchase notExpectedPurchase = null;
		if (pendingPurchases.size() > 0) {
			notExpectedPurchase = pendingPurchases.get(0);
		}
		if(notExpectedPurchase != null){
			if (TransactionState.ERROR_BACKEND_SERVER == transactionState) {
				// A zero count gives the restarted cycle the full MAX_FAILED_SENDING attempts.
				resetFailedSendingCount();
				transactionState = TransactionState.RETRIAL;
				handler.removeCallbacks(retryTask);
				handler.post(retryTask);
			}
		} else {
			Log.v(TAG, "No transaction pending, no need to retry");
		}
	}

	private void processPendingPurchaseToDeliver() {
		Log.d(TAG, "processPendingPurchaseToDeliver");
		Purchase purchase = null;
		if (this.pendingPurchases.size() > 0) {
			purchase = this.pendingPurchases.get(0);
		}
		if (purchase == null) {
			Log.i(TAG, "processPendingPurchaseToDeliver - no purchase to process");
			return;
		}

		// When logged out, the error state is set but no retry is scheduled, so posting waits for
		// a later checkTransactionsToDeliver call.
		if (appContext.getNativeState() != SSTVApplication.State.LOGGED_IN) {
			// transition to retrial
			this.transactionState = TransactionState.ERROR_BACKEND_SERVER;
			Log.w(TAG, "processPendingPurchaseToDeliver - SSTV engine not intialized, impossible to post transaction");
			return;
		}

		try {
			Log.d(TAG, "Post the purchase to the backend server");
			// True means the request went out and the result arrives through onPostTransaction;
			// false or an exception sets the error state, and checkTransactionsToDeliver then runs
			// retryTask at once.
			if (!appContext.SSTVPostTransaction(purchase))
			{
				//transition to retrial
				this.transactionState = TransactionState.ERROR_BACKEND_SERVER;
				// start a timer
				checkTransactionsToDeliver();
			}
		} catch (Exception e) {
			Log.w(TAG, "postPendingPurchase - failed to post transaction");
			//transition to retrial
			this.transactionState = TransactionState.ERROR_BACKEND_SERVER;
			// start a timer
			checkTransactionsToDeliver();
		}
	}

	/**
	 * A null purchase is ignored, and a duplicate matched by equals is not added again but still
	 * triggers a post of the head, which may be a different purchase.
	 */
	public void pushNewPurchaseForPosting(Purchase purchase){

		Log.d(TAG, "pushNewPurchaseForPosting - new purchase: "+purchase);
		if (purchase == null) {
			Log.e(TAG, "purchase is null, cannot push it");
			return;
		}

		// check if already listed
		Iterator<Purchase> iter = pendingPurchases.iterator();
		while(iter.hasNext()) {
			Purchase e = iter.next();
			if(e.equals(purchase)) {
				Log.d(TAG, "pushNewPurchaseForPosting - purchase already listed");
				// can be re-started to deliver
				processPendingPurchaseToDeliver();
				return;
			}
		}

		// Appended at the tail, so it is posted now only if the list was empty before.
		this.pendingPurchases.add(purchase);
		processPendingPurchaseToDeliver();
	}

	public TransactionState getTransactionState(){
		Log.d(TAG, "getTransactionState - "+transactionState);
		return transactionState;
	}

	public void resetTransactionState(){
		Log.d(TAG, "resetTransactionState");
		this.transactionState = TransactionState.NONE;
	}

	/**
	 * Example: on the third counted failure the count reaches 3, the state becomes
	 * ERROR_BACKEND_SERVER and the queued retry is cancelled.
	 */
	private void onPostTransactionFailure() {

		incrementFailedSendingCount();
		Log.d(TAG, "Transaction got an ERROR, this is the "+getFailedSendingCount()+"th times");
		if(getFailedSendingCount() >= MAX_FAILED_SENDING) {

			Log.d(TAG, "MAX retries reached, stop the re-trial mechanism and inform the user of the server error");
			transactionState = TransactionState.ERROR_BACKEND_SERVER;
			handler.removeCallbacks(retryTask);

		} else {
			//continue retrial
			transactionState =  TransactionState.RETRIAL;
			handler.removeCallbacks(retryTask);
			handler.postDelayed(retryTask, 120000);
		}
	}

	/**
	 * Drops the head without posting the next entry, so later purchases wait for a new push or a
	 * new retry.
	 */
	private void notifyTransactionNotAcceptable() {
		Log.d(TAG, "Transaction is not acceptable, removing it from the app");
		transactionState = TransactionState.NOT_ACCEPTABLE;

		//remove the purchase from the list
		this.pendingPurchases.remove(0);

		AdXConnect.getAdXConnectEventInstance(appContext, "sale_failed", "", "");
		Log.i(TAG, "AdX - Event sale_failed");
		facebookLogger.logEvent("sale_failed");
	}

	private void processPostTransactionSuccess() {
		// Removes the head before the analytics step, so the next entry is the one posted at the
		// end of this method.
		Purchase purchase = this.pendingPurchases.remove(0);

		SSTVApplication.UserInfo userInfo = appContext.getUserInfo();
		boolean isFirstTimeProduct = true;
		boolean isShowedRenewButton = false;
		// A null userInfo counts as a first-time purchase with no renew button shown.
		if (userInfo != null) {
			if (userInfo.subscribedProducts.size() > 0)
				isFirstTimeProduct = false;
			isShowedRenewButton = userInfo.isShowedRenewButton();
		}

		String eventName = null;
		String price = null;

		// The renew case takes precedence; otherwise having no subscribed products picks the
		// first-time names, and everything else picks the plain sale names.
		if (isShowedRenewButton) {
			if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.pack1")) {
				eventName = "rnw_kysportstv_iap_monthly_pack1";
				price = "4.99";
			} else if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.pack2")) {
				eventName = "rnw_kysportstv_iap_monthly_pack2";
				price = "9.99";
			} else if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.limapack1")) {
				eventName = "rnw_kysportstv_iap_monthly_lima1";
				price = "5.99";
			} else if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.limapack2")) {
				eventName = "rnw_kysportstv_iap_monthly_lima2";
				price = "10.99";
			}
		} else if (isFirstTimeProduct) {
			if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.pack1")) {
				eventName = "ftp_kysportstv_iap_monthly_pack1";
				price = "4.99";
			} else if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.pack2")) {
				eventName = "ftp_kysportstv_iap_monthly_pack2";
				price = "9.99";
			} else if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.limapack1")) {
				eventName = "ftp_kysportstv_iap_monthly_lima1";
				price = "5.99";
			} else if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.limapack2")) {
				eventName = "ftp_kysportstv_iap_monthly_lima2";
				price = "10.99";
			}
		} else {
			if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.pack1")) {
				eventName = "sale_kysportstv_iap_monthly_pack1";
				price = "4.99";
			} else if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.pack2")) {
				eventName = "sale_kysportstv_iap_monthly_pack2";
				price = "9.99";
			} else if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.limapack1")) {
				eventName = "sale_kysportstv_iap_monthly_lima1";
				price = "5.99";
			} else if (purchase.getSku().equalsIgnoreCase("com.sky.sstv.google.monthly.subscription.limapack2")) {
				eventName = "sale_kysportstv_iap_monthly_lima2";
				price = "10.99";
			}
		}

		Log.d(TAG, "processPostTransactionSuccess "+eventName);

		// An unrecognised SKU leaves eventName null, so no analytics event is sent, but the state
		// still becomes DONE_OK.
		if (eventName != null) {
			AdXConnect.getAdXConnectEventInstance(appContext, eventName, price, "GBP");
			Log.i(TAG, "AdX - Event "+eventName+", "+price);
			facebookLogger.logEvent(eventName);
		}

		transactionState = TransactionState.DONE_OK;

		//process next purchase if any
		if (this.pendingPurchases.size() > 0) {
			processPendingPurchaseToDeliver();
		}

	}

	/**
	 * 200 is success and 406 is rejection; -1 leaves both the head and the state untouched; any
	 * other code, such as 500, counts as a failure and schedules a retry.
	 */
	public void onPostTransaction(int response)
	{
		if(200 == response) {
			Log.d(TAG, "PostTransaction succeeded");
			processPostTransactionSuccess();
		} else {
			Log.e(TAG, "PostTransaction failed with error: "+response);
			if(406 == response) {
				Log.e(TAG, "The transaction is not accepted by the backend server");
				notifyTransactionNotAcceptable();
			} else if (-1 != response) {
				onPostTransactionFailure();
			} else {
				 Log.d(TAG, "DON'T CHECK TRANSACTION TO DELIVER");
			}
		}
	}

	public boolean isPurchasePendingForPostTransaction() {
		return ((this.pendingPurchases.size() > 0));
	}

	private void incrementFailedSendingCount() {
		mFailedSendingCount++; 
	}

	private int getFailedSendingCount() {
		return mFailedSendingCount;
	}

	private void resetFailedSendingCount() {
		mFailedSendingCount = 0;
	}
}
