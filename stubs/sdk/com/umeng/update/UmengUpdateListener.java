/*
 * Stand-in for the Umeng update SDK's UmengUpdateListener (com.umeng.update, a vendor jar).
 * status 0 = an update is available, 1 = no update.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int status, UpdateResponse info);
}
