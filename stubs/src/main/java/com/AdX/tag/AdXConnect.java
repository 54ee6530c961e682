// Stand-in for the ad-tracking SDK's event API: it only writes each event to the log; no server is
// contacted.
package com.AdX.tag;

import android.content.Context;
import android.util.Log;

public class AdXConnect {

	private static final String TAG = "AdXConnect";

	/** Logs event with its value and currency (both may be empty) for the app of context. */
	public static void getAdXConnectEventInstance(Context context, String event, String value, String currency) {
		Log.i(TAG, "event " + event + " value=" + value + " currency=" + currency + " app=" + context.getPackageName());
	}
}
