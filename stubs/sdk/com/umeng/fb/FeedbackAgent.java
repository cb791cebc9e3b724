/*
 * Stand-in for the Umeng feedback SDK's FeedbackAgent (com.umeng.fb, a vendor jar).
 * Every agent of the process shares one default conversation, kept in memory.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	private static Conversation sDefaultConversation;

	public FeedbackAgent(Context context) {
	}

	public Conversation getDefaultConversation() {
		synchronized (FeedbackAgent.class) {
			if (sDefaultConversation == null) {
				sDefaultConversation = new Conversation();
			}
			return sDefaultConversation;
		}
	}
}
