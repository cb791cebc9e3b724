/*
 * Stand-in for the Umeng push SDK's UmengRegistrar (com.umeng.message, a vendor jar).
 * Nothing registers with a push service here, so the registration id is empty.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class UmengRegistrar {
	private static final String TAG = "UmengRegistrar";

	public static String getRegistrationId(Context context) {
		Log.d(TAG, "getRegistrationId: not registered");
		return "";
	}
}
