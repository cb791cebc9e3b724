/*
 * Stand-in for the Umeng social SDK's UMQQSsoHandler (com.umeng.socialize.sso, a vendor jar):
 * registers QQ sign-in with the social SDK; here it only logs.
 */
package com.umeng.socialize.sso;

import android.app.Activity;
import android.util.Log;

public class UMQQSsoHandler {
	private static final String TAG = "UMQQSsoHandler";

	private final String mAppId;

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		mAppId = appId;
	}

	public void addToSocialSDK() {
		Log.d(TAG, "addToSocialSDK: QQ app " + mAppId);
	}
}
