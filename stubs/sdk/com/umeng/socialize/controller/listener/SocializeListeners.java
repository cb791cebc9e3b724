/*
 * Stand-in for the Umeng social SDK's SocializeListeners (com.umeng.socialize.controller.listener,
 * a vendor jar): the sign-in and user-info callbacks.
 */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class SocializeListeners {
	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		void onError(SocializeException e, SHARE_MEDIA platform);

		/** value holds "uid", the user's id on the platform. */
		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}

	public interface UMDataListener {
		void onStart();

		/** status 200 = success; info then holds "screen_name". */
		void onComplete(int status, Map<String, Object> info);
	}
}
