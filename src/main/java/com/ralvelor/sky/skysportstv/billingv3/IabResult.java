package com.ralvelor.sky.skysportstv.billingv3;

/**
 * Represents the result of an in-app billing operation. A result is composed of a response code
 * (an integer) and possibly a message (String). 0 is success; the store's codes are positive and
 * IabHelper's own codes are the negative IABHELPER_* values.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	/**
	 * An empty message is replaced by the description of the code; otherwise the description is
	 * appended, e.g. "User canceled. (response: -1005:User cancelled)".
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + getMessage(); }
}
