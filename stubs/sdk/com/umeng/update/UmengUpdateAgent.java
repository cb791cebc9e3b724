/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent (com.umeng.update, a vendor jar).
 * There is no update server here: update() answers the listener with status 1 (no update) on the
 * main looper, as the SDK's callbacks arrive.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	private static final int STATUS_NO_UPDATE = 1;

	private static boolean sAutoPopup = true;
	private static UmengUpdateListener sListener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
		sAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void update(Context context) {
		Log.d(TAG, "update: no update available (auto popup " + sAutoPopup + ")");
		final UmengUpdateListener listener = sListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			});
		}
	}

	public static void startDownload(Context context, UpdateResponse response) {
		Log.d(TAG, "startDownload " + (response == null ? null : response.version) + ": nothing to download");
	}
}
