package com.ralvelor.sky.skysportstv.billingv3;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * The app store's billing service as IabHelper talks to it (billing API version 3). The store
 * provides the implementation; IabHelper looks it up with java.util.ServiceLoader
 * (META-INF/services/com.ralvelor.sky.skysportstv.billingv3.BillingService).
 */
public interface BillingService {

	/** Bundle/Intent keys of the store's answers */
	String RESPONSE_CODE = "RESPONSE_CODE";
	String RESPONSE_BUY_INTENT = "BUY_INTENT";
	String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Returns 0 when the store supports this API version and item type ("inapp" or "subs") for the
	 * package, otherwise a billing response code (3: billing unavailable).
	 */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * Returns a Bundle holding RESPONSE_CODE and, when it is 0, BUY_INTENT: the Intent of the
	 * store's purchase screen, to start for result. That screen answers with RESPONSE_CODE and, for
	 * a granted purchase, INAPP_PURCHASE_DATA (JSON) and INAPP_DATA_SIGNATURE.
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
}
