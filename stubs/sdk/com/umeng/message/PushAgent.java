/*
 * Stand-in for the Umeng push SDK's PushAgent (com.umeng.message, a vendor jar).
 * One instance per process; every call logs through android.util.Log and does nothing else.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static final String TAG = "PushAgent";
	private static PushAgent sInstance;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}

	public void onAppStart() {
		Log.d(TAG, "onAppStart");
	}

	public void enable() {
		Log.d(TAG, "enable");
	}

	public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
		Log.d(TAG, "setNoDisturbMode " + startHour + ":" + startMinute + "-" + endHour + ":" + endMinute);
	}
}
