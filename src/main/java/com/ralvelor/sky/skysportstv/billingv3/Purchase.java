package com.ralvelor.sky.skysportstv.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase, read from the purchase data (JSON) the store returns.
 */
public class Purchase {
	String mItemType;  // IabHelper.ITEM_TYPE_INAPP or IabHelper.ITEM_TYPE_SUBS
	String mOrderId;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	/**
	 * orderId, productId and purchaseToken must be present in jsonPurchaseInfo, otherwise a
	 * JSONException is thrown.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.getString("orderId");
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	/**
	 * Two purchases are the same when their order ids are, so the TransactionManager queue holds an
	 * order once.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Purchase)) return false;
		return mOrderId.equals(((Purchase) o).mOrderId);
	}

	@Override
	public int hashCode() { return mOrderId.hashCode(); }

	@Override
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
