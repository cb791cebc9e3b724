/*
 * Stand-in for the Umeng feedback SDK's Conversation (com.umeng.fb.model, a vendor jar).
 * The conversation lives in memory; sync reports, on the main looper, the user replies and the
 * developer replies added since the last sync.
 */
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	private static final String TAG = "Conversation";

	private final List<Reply> mUserReplies = new ArrayList<Reply>();
	private final List<Reply> mDevReplies = new ArrayList<Reply>();
	private int mSyncedUserReplies;
	private int mSyncedDevReplies;

	public void sync(final SyncListener listener) {
		final List<Reply> sent;
		final List<Reply> received;
		synchronized (this) {
			sent = new ArrayList<Reply>(mUserReplies.subList(mSyncedUserReplies, mUserReplies.size()));
			received = new ArrayList<Reply>(mDevReplies.subList(mSyncedDevReplies, mDevReplies.size()));
			mSyncedUserReplies = mUserReplies.size();
			mSyncedDevReplies = mDevReplies.size();
		}
		Log.d(TAG, "sync: " + sent.size() + " sent, " + received.size() + " received");
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onSendUserReply(sent);
					listener.onReceiveDevReply(received);
				}
			});
		}
	}
}
