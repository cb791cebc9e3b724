/*
 * Stand-in for the Umeng analytics SDK's AnalyticsConfig (com.umeng.analytics, a vendor jar).
 * Logs through android.util.Log and does nothing else.
 */
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
	private static final String TAG = "AnalyticsConfig";

	public static void enableEncrypt(boolean enabled) {
		Log.d(TAG, "enableEncrypt " + enabled);
	}
}
