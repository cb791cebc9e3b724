/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent (com.umeng.update, a vendor jar).
 * There is no update server here: the published update is the one a run names in the system
 * properties "update.version", "update.version_code" and "update.target_size" (bytes). update()
 * answers the listener on the main looper, as the SDK's callbacks arrive: status 0 with that
 * update when its version code is above the app's own versionCode, else status 1 (no update).
 * startDownload only logs; nothing is downloaded.
 */
package com.umeng.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	private static final int STATUS_UPDATE = 0;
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
		final UpdateResponse response = publishedUpdate(context);
		Log.d(TAG, "update: " + (response == null ? "no update" : "version " + response.version)
				+ " (auto popup " + sAutoPopup + ")");
		final UmengUpdateListener listener = sListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onUpdateReturned(response == null ? STATUS_NO_UPDATE : STATUS_UPDATE, response);
				}
			});
		}
	}

	public static void startDownload(Context context, UpdateResponse response) {
		Log.d(TAG, "startDownload " + (response == null ? null : response.version) + ": nothing to download");
	}

	/** The published update when its version code is above the installed app's, else null. */
	private static UpdateResponse publishedUpdate(Context context) {
		String versionCode = System.getProperty("update.version_code");
		if (versionCode == null || versionCode.isEmpty()) {
			return null;
		}
		try {
			int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			if (Integer.parseInt(versionCode.trim()) <= installed) {
				return null;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		UpdateResponse response = new UpdateResponse(null);
		response.version = System.getProperty("update.version");
		response.target_size = System.getProperty("update.target_size");
		return response;
	}
}
