/*
 * Stand-in for the Umeng social SDK's UMSocialService (com.umeng.socialize.controller, a vendor
 * jar), here a QQ sign-in service (a service that can't be had): the signed-in QQ user is the one a
 * run names in the system properties "qq.uid" and "qq.nickname". Without them sign-in reports an
 * error (onError) and the user info a failure (status other than 200). Callbacks arrive on the main
 * looper, each after the one before it.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
	private static final String TAG = "UMSocialService";
	private static final int STATUS_OK = 200;
	private static final int STATUS_FAILED = -1;

	private final String mDescriptor;

	UMSocialService(String descriptor) {
		mDescriptor = descriptor;
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
			}
		});
		final String uid = System.getProperty("qq.uid");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (uid == null || uid.isEmpty()) {
					Log.d(TAG, mDescriptor + ": " + platform + " sign-in failed, no signed-in user");
					listener.onError(new SocializeException("no signed-in " + platform + " user"), platform);
				} else {
					Log.d(TAG, mDescriptor + ": " + platform + " signed in, uid " + uid);
					Bundle value = new Bundle();
					value.putString("uid", uid);
					listener.onComplete(value, platform);
				}
			}
		});
	}

	public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
			}
		});
		final String nickname = System.getProperty("qq.nickname");
		handler.post(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> info = new HashMap<String, Object>();
				if (nickname == null || nickname.isEmpty()) {
					Log.d(TAG, mDescriptor + ": " + platform + " user info not available");
					listener.onComplete(STATUS_FAILED, info);
				} else {
					info.put("screen_name", nickname);
					listener.onComplete(STATUS_OK, info);
				}
			}
		});
	}
}
