/*
 * Shows a tip bar that plays queued short messages one after another, then a resident message, and
 * hides itself when neither is left. Showing starts a fixed-delay task on the shared timer pool
 * from Account. Every MESSAGE_PERIOD ms it checks whether the current message's end time has
 * passed, and if so posts onNextMessage to the UI thread. onNextMessage takes the next queued
 * item, falls back to the resident text, or hides the view. Hiding, the close button and detaching
 * from the window cancel the task.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 视图小提示，文本信息，长时、短时两种显示方式，示例如下： 
 * 显示一条长显示的信息，需要使用 setLongDurationMessage(String message)
 * 显示一条短显示的信息，需要使用 addMessage(String message, int duration)
 */
public class StateTipView extends RelativeLayout {
	
	final static String TAG = StateTipView.class.getSimpleName();
	
	/**
	 * 显示下一条提示信息的间隔（毫秒）
	 */
	final static int MESSAGE_PERIOD = 1000;
	
	TextView mMessage;
	
	Animation mInAnimation = null;
	Animation mOutAnimation = null;
	
	/**
	 * One queued message; duration is in ms and never below MESSAGE_PERIOD.
	 */
	class MessageItem {
		String message;
		int duration;
	}
	
	/**
	 * A queue that works in order: addMessage appends, onNextMessage removes the head, and the
	 * close button clears it.
	 */
	final List<MessageItem> mMessageList = new ArrayList<MessageItem>();
	/**
	 * Handle of the periodic tick, or null when none is scheduled; both places that schedule it
	 * check for null first.
	 */
	ScheduledFuture<?> mMessageFuture;
	
	/**
	 * Resident text; an empty string means none, and null is never stored.
	 */
	String mLongDurationMessage = "";
	
	/**
	 * nanoTime at which the current short message may be replaced. It is written on the UI thread
	 * and read on the timer thread. It starts at 0, so the first tick moves on at once.
	 */
	volatile long mCompletedTime = 0;
	
	public StateTipView(Context context) {
		super(context);
		init(context);
	}

	public StateTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StateTipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		if (!isInEditMode()) {
			View view = LayoutInflater.from(context).inflate(R.layout.widget_state_tip, this);
			mMessage = (TextView)view.findViewById(R.id.message);
			
			ImageView close = (ImageView)view.findViewById(R.id.close);
			close.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both sources are cleared so that nothing is shown again before the view
					// hides.
					mMessageList.clear();
					mLongDurationMessage = "";

					onHide();
				}
				
			});
		}
	}
	
	/**
	 * 设置常驻提示信息
	 * @param message
	 */
	public void setLongDurationMessage(String message) {
		// Null counts as empty. An empty text only clears the resident message, and a shown view
		// hides at the next tick if the queue is empty too.
		mLongDurationMessage = message == null ? "" : message;
		
		if (!mLongDurationMessage.isEmpty()) {
			onShow();
		}
	}
	
	/**
	 * 追加一条提示信息
	 * @param message
	 * @param duration 显示时间，毫秒
	 */
	public void addMessage(String message, int duration) {
		// Null or empty messages are ignored; a short duration is raised, so addMessage("x", 300)
		// keeps the text for at least 1000 ms.
		if (message != null && !message.isEmpty()) {
			MessageItem item = new MessageItem();
			item.message = message;
			item.duration = Math.max(duration, MESSAGE_PERIOD);
			mMessageList.add(item);
			
			Log.v(TAG, "addMessage( " + message + ", " + duration + "ms )");
			
			onShow();
		}
	}
	
	/**
	 * 设置进入动画
	 * @param inAnimation
	 */
	public void setInAnimation(Animation inAnimation) {
		mInAnimation = inAnimation;
	}
	
	/**
	 * 设置进入动画
	 * @param context
	 * @param resourceID
	 */
	public void setInAnimation(Context context, int resourceID) {
		mInAnimation = AnimationUtils.loadAnimation(context, resourceID);
	}
	
	/**
	 * 设置退出动画
	 * @param outAnimation
	 */
	public void setOutAnimation(Animation outAnimation) {
		mOutAnimation = outAnimation;
	}

	/**
	 * 设置退出动画
	 * @param context
	 * @param resourceID
	 */
	public void setOutAnimation(Context context, int resourceID) {
		mOutAnimation = AnimationUtils.loadAnimation(context, resourceID);
	}
	
	/**
	 * Runs on the UI thread. With an empty queue and resident text set, mCompletedTime stays in
	 * the past, so every tick sets the same text again until it is cleared.
	 */
	void onNextMessage() {
		if (!mMessageList.isEmpty()) {
			MessageItem item = mMessageList.remove(0);
			mMessage.setText(item.message);
			// The end time is only checked once per tick, so an item of 2500 ms gives way at the
			// first tick after 2.5 s, up to one period later.
			mCompletedTime = System.nanoTime() + item.duration * 1000L * 1000L;
			
			Log.v(TAG, "onNextMessage( " + item.message + ", " + item.duration + "ms )");
			Log.v(TAG, "mMessageList.size()=" + mMessageList.size());
		}
		else if (!mLongDurationMessage.isEmpty()) {
			mMessage.setText(mLongDurationMessage);
			
			Log.v(TAG, "onNextMessage( " + mLongDurationMessage + " )");
		}
		else if (mMessageList.isEmpty() && mLongDurationMessage.isEmpty()) {
			onHide();
		}
	}
	
	void onShow() {
		Log.v(TAG, "onShow()");
		
		// Only acts when hidden; while the view is visible, new items are picked up by the timer
		// that is already running, or, while it fades out, when the out-animation ends.
		if (View.GONE == getVisibility()) {
			if (mInAnimation != null) {
				startAnimation(mInAnimation);
				// With an in-animation, the view becomes VISIBLE only when that animation ends.
				mInAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						setVisibility(View.VISIBLE);
					}
					
				});
			}
			else {
				setVisibility(View.VISIBLE);
			}
			
			// A delay of 0 lets the first tick run at once and show the first message.
			if (mMessageFuture == null) {
				mMessageFuture = Account.getTimerPool().scheduleWithFixedDelay(new MessageTimer(), 
						0, MESSAGE_PERIOD, TimeUnit.MILLISECONDS);
			}
		}
	}
	
	void onHide() {
		Log.v(TAG, "onHide()");
		
		if (getVisibility() == View.VISIBLE) {
			// cancel(false) lets a tick that is already running finish; the task is cancelled
			// before the fade, so no new text replaces the message while it fades out.
			if (mMessageFuture != null) {
				mMessageFuture.cancel(false);
				mMessageFuture = null;
			}
			
			if (mOutAnimation != null) {
				startAnimation(mOutAnimation);
				mOutAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						setVisibility(View.GONE);
						// A message added while fading out, when onShow found the view still
						// visible, is shown now.
						if (!mMessageList.isEmpty() || !mLongDurationMessage.isEmpty()) {
							onShow();
						}
					}
					
				});
			}
			else {
				setVisibility(View.GONE);
			}
		}
	}
	
	// The shared timer pool would otherwise keep running the tick, and hold the view, after its
	// screen is gone.
	@Override
	protected void onDetachedFromWindow() {
		if (mMessageFuture != null) {
			mMessageFuture.cancel(false);
			mMessageFuture = null;
		}
		super.onDetachedFromWindow();
	}
	
	// A tip still shown when the view is attached again goes on with its messages.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (View.VISIBLE == getVisibility() && mMessageFuture == null) {
			mMessageFuture = Account.getTimerPool().scheduleWithFixedDelay(new MessageTimer(), 
					0, MESSAGE_PERIOD, TimeUnit.MILLISECONDS);
		}
	}
	
	class MessageTimer implements Runnable {

		@Override
		public void run() {
			final long tick = System.nanoTime();
			// Ticks run on a pool thread, so the view work is posted to the UI thread.
			if (mCompletedTime <= tick) {
				post(new Runnable() {

					@Override
					public void run() {
						onNextMessage();
					}
					
				});
			}
		}
		
	};
}
