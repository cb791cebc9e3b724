/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics, a vendor jar).
 * Only the members the app calls; each logs through android.util.Log and does nothing else.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stores and uploads nothing, unlike the real Umeng SDK, which records page, session, event and
 * sign-in statistics and sends them to its analytics service.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onPageStart(String page) {
		Log.d(TAG, "onPageStart " + page);
	}

	public static void onPageEnd(String page) {
		Log.d(TAG, "onPageEnd " + page);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void setCatchUncaughtExceptions(boolean enabled) {
		Log.d(TAG, "setCatchUncaughtExceptions " + enabled);
	}

	public static void openActivityDurationTrack(boolean enabled) {
		Log.d(TAG, "openActivityDurationTrack " + enabled);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		Log.d(TAG, "onEvent " + eventId + " " + map);
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
		Log.d(TAG, "onEventValue " + eventId + " " + map + " " + value);
	}

	public static void onProfileSignIn(String provider, String puid) {
		Log.d(TAG, "onProfileSignIn " + provider + " " + puid);
	}

	public static void onProfileSignOff() {
		Log.d(TAG, "onProfileSignOff");
	}
}
