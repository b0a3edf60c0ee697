/* Stand-in for Splunk Mint crash reporting: nothing is sent anywhere, the reports go to the Android log. */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

	private static final String TAG = "Mint";

	public static void disableNetworkMonitoring() {
	}

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started");
	}

	public static void logException(Exception exception) {
		Log.e(TAG, "exception", exception);
	}

	public static void logEvent(String event) {
		Log.i(TAG, event);
	}
}
