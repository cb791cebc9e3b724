/*
 * Adds a pull-to-refresh header to a plain list, kept out of sight by a top padding equal to minus
 * its height. Drags at the top of the list move the header through NONE, PULLING and READY. A
 * release schedules a repeating task on a timer thread shared by all instances, and each tick
 * posts one shrink step to the UI thread. A header that reaches full height in READY enters BEGIN
 * and calls the listener. endRefresh shows the outcome and later sets END, so the same task hides
 * the header and then cancels itself.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PullListView extends ListView{
	static final String				TAG						= PullListView.class.getSimpleName();
	/**
	 * A single background thread shared by all lists of this class; its tasks only read state and
	 * post to the UI thread.
	 */
	static final ScheduledExecutorService smTimerPool 		= Executors.newSingleThreadScheduledExecutor();
	enum REFRESH_STATE {NONE, PULLING, CANCEL, READY, BEGIN, END};

	/**
	 * Written on the UI thread and read by the timer thread, hence volatile.
	 */
	volatile REFRESH_STATE		mRefreshState 			= REFRESH_STATE.NONE;
	/**
	 * The header's measured height, used both as the hiding offset and as the line a pull must
	 * cross.
	 */
	int							mHeaderHeightThreshold;
	View						mHeader;
	AnimationDrawable			mLoadingCloud;
	ImageView					mPullImage;
	ImageView					mPullProgress;
	TextView					mPullMessage;
	OnRefreshListener 			mRefreshListener; 
	
	/**
	 * Milliseconds between the end of one springback tick and the start of the next.
	 */
	final static long         	SPRINGBACK_PERIOD   	= 17;
    final static int        	SPRINGBACK_STEP_COUNT 	= 15;
    final static int        	SPRINGBACK_STEP_MIN   	= 2;
    
    /**
     * How long, in milliseconds, the success or failure result stays visible before the collapse
     * begins.
     */
    final static int			HEADER_REFRESH_ENDED_DELAY		= 1000;
    
    /**
     * Holds the scheduled springback task; it is touched only on the UI thread, and a null value
     * means none is running.
     */
    ScheduledFuture<?>			mSpringbackFuture = null;
	
	public interface OnRefreshListener {
		public void onBeginResfresh();
	}
	
	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public PullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public PullListView(Context context) {
		this(context, null);
	}
	
	/**
	 * Skipped in the layout editor, which leaves the header fields null.
	 */
	void init(Context context) {
		if(!isInEditMode()) {
			mHeader = LayoutInflater.from(context).inflate(R.layout.item_pull_down_header, null);
			addHeaderView(mHeader); 
			mPullMessage = (TextView)mHeader.findViewById(R.id.pull_message);
			mPullImage = (ImageView)mHeader.findViewById(R.id.pull_image);
			mPullProgress = (ImageView)mHeader.findViewById(R.id.pull_progress);
			mLoadingCloud = (AnimationDrawable)mPullProgress.getDrawable();
	
			measureView(mHeader);
			mHeaderHeightThreshold = mHeader.getMeasuredHeight();
			// Hides the header by shifting it up by its full measured height.
			mHeader.setPadding(mHeader.getPaddingLeft(), -mHeaderHeightThreshold, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
			mRefreshState = REFRESH_STATE.NONE;
		}
	}
	
	void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		// With a zero unspecified parent size, the header is measured to what its content asks
		// for.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Handling is only added, never replaced, because super always receives the event.
		switch(ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			onHeaderTouchActionMove(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onHeaderTouchActionUp();
			break;
		}
		return super.onTouchEvent(ev);
	}
	
	void onHeaderTouchActionMove(MotionEvent ev) {
		int historySize = ev.getHistorySize();
		if(historySize >= 1) {
			// The movement across this event's batched samples: current 300 and oldest 280 give a
			// 20-pixel pull.
			float moveDelta = ev.getY() - ev.getHistoricalY(0);
			switch (mRefreshState) {
			case NONE:
				// When the pull starts at the top, any earlier spinner or result icon is replaced
				// with the down arrow and prompt.
				if(getFirstVisiblePosition() == 0 && moveDelta > 0) {
					mLoadingCloud.stop();
					mPullProgress.setVisibility(ImageView.GONE);
					mPullImage.clearAnimation();
					mPullImage.setImageResource(R.drawable.arrow_down);
					mPullImage.setVisibility(ImageView.VISIBLE);
					mPullMessage.setText(R.string.pull_down);
					mHeader.setPadding(mHeader.getPaddingLeft(), (int)(-mHeaderHeightThreshold + moveDelta), mHeader.getPaddingRight(), mHeader.getPaddingBottom());
					mRefreshState = REFRESH_STATE.PULLING;
					Log.v(TAG, "页眉状态变为" + mRefreshState);
				}
				break;
			case PULLING:
				mHeader.setPadding(mHeader.getPaddingLeft(), (int)(mHeader.getPaddingTop() + moveDelta), mHeader.getPaddingRight(), mHeader.getPaddingBottom());
				// Compared against the last layout, so the switch to READY happens once the header
				// has been laid out past its height.
				if(mHeader.getBottom() > mHeaderHeightThreshold) {
					Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up);
					anim.setFillAfter(true);
					mPullImage.startAnimation(anim);
					mRefreshState = REFRESH_STATE.READY;
					Log.v(TAG, "页眉状态变为" + mRefreshState);
				}
				break;
			case READY:
				// Downward drags beyond the threshold are halved as resistance, so 20 pixels moves
				// the header 10; upward drags are not halved.
				if(moveDelta >= 0) {
					moveDelta /= 2;
				}
				mHeader.setPadding(mHeader.getPaddingLeft(), (int)(mHeader.getPaddingTop() + moveDelta), mHeader.getPaddingRight(), mHeader.getPaddingBottom());
				if((mHeader.getBottom()) < mHeaderHeightThreshold) {
					Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);
					anim.setFillAfter(true);
					mPullImage.startAnimation(anim);
					mRefreshState = REFRESH_STATE.PULLING;
					Log.v(TAG, "页眉状态变为" + mRefreshState);
				}
				break;
			}
		}
	}
	
	void onHeaderTouchActionUp() {
		boolean bSpringback = false;
		switch(mRefreshState) {
		case PULLING:
			mRefreshState = REFRESH_STATE.CANCEL;
			Log.v(TAG, "页眉状态变为" + mRefreshState);
			bSpringback = true;
			break;
		case READY:
			bSpringback = true;
			break;
		}
		// The future check keeps a second release from starting another task while one is still
		// running.
		if(bSpringback && mSpringbackFuture == null) {
			mSpringbackFuture = smTimerPool.scheduleWithFixedDelay(new SpringbackTask(), 0, SPRINGBACK_PERIOD, TimeUnit.MILLISECONDS);
		}
	}
	
	void onSpringback() {
		if(REFRESH_STATE.NONE != mRefreshState) {
			int paddingTop = mHeader.getPaddingTop();
			int headerHeight = paddingTop + mHeaderHeightThreshold;
			// The step is one fifteenth of the visible height: with a 60-pixel header at padding
			// 0, max(60/15, 2) = 4.
			int springbackStep = Math.max(headerHeight / SPRINGBACK_STEP_COUNT, SPRINGBACK_STEP_MIN);
			paddingTop -= springbackStep;
			// READY is clamped at padding 0, fully shown, while any other state runs on to minus
			// the height and ends in NONE.
			if (paddingTop <= 0 && REFRESH_STATE.READY == mRefreshState) {
				paddingTop = 0;
			} else if (paddingTop <= -mHeaderHeightThreshold) {
				paddingTop = -mHeaderHeightThreshold;
				mRefreshState = REFRESH_STATE.NONE;
				Log.v(TAG, "页眉状态变为" + mRefreshState); 
			}
			if (REFRESH_STATE.BEGIN != mRefreshState) { // 刷新进行中，不能隐藏页眉
				mHeader.setPadding(mHeader.getPaddingLeft(), paddingTop, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
			}
			// No listener means CANCEL, so later ticks hide the header; with a listener the
			// spinner runs and BEGIN stops further steps.
			if (paddingTop == 0 && REFRESH_STATE.READY == mRefreshState) {
				if (mRefreshListener == null) {
					mRefreshState = REFRESH_STATE.CANCEL;
					Log.v(TAG, "页眉状态变为" + mRefreshState);
				} else { // 刷新正式开始
					mPullImage.setVisibility(ImageView.GONE);
					mPullImage.clearAnimation();
					mLoadingCloud.start();
					mPullProgress.setVisibility(ImageView.VISIBLE);
					mPullMessage.setText(R.string.pull_down_refreshing);
					mRefreshState = REFRESH_STATE.BEGIN;
					Log.v(TAG, "页眉状态变为" + mRefreshState);
					mRefreshListener.onBeginResfresh();
				}
			}
		}
	}

	// 刷新结束，准备取消页眉显示
	void onRefreshEnded() {
		mRefreshState = REFRESH_STATE.END;
		Log.v(TAG, "页眉状态变为" + mRefreshState);
	}

	class SpringbackTask implements Runnable {
		@Override
		public void run() {
			// Runs on the timer thread, so it only reads state and posts any view or future
			// change.
			if(REFRESH_STATE.NONE == mRefreshState) {
				// Cancelled on the UI thread, so a release there that found this task still
				// scheduled, and so scheduled no other, is not left without a springback.
				post(new Runnable() {
					@Override
					public void run() {
						if(REFRESH_STATE.NONE == mRefreshState && mSpringbackFuture != null) {
							mSpringbackFuture.cancel(false);
							mSpringbackFuture = null;
						}
					}
				});
			} else {
				// While the refresh runs in BEGIN nothing is posted; the task keeps ticking until
				// END.
				if(REFRESH_STATE.BEGIN != mRefreshState) {
					post(new Runnable() {
						@Override
						public void run() {
							onSpringback();
						}
					});
				}
			}
		}
	}
	
	// The shared timer would otherwise keep ticking for a list that is gone, and hold it.
	@Override
	protected void onDetachedFromWindow() {
		if(mSpringbackFuture != null) {
			mSpringbackFuture.cancel(false);
			mSpringbackFuture = null;
		}
		super.onDetachedFromWindow();
	}

	// A header still shown when the list is attached again springs back from where it stopped.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(REFRESH_STATE.NONE != mRefreshState && mSpringbackFuture == null) {
			mSpringbackFuture = smTimerPool.scheduleWithFixedDelay(new SpringbackTask(), 0, SPRINGBACK_PERIOD, TimeUnit.MILLISECONDS);
		}
	}
	
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}
	
	/**
	 * This changes views and must be called on the UI thread. It has no effect outside BEGIN, and
	 * the delayed END lets the running task collapse the header.
	 */
	public void endRefresh(boolean successful) {
		if(REFRESH_STATE.BEGIN == mRefreshState) {
			if(successful) {
				mLoadingCloud.stop();
				mPullProgress.setVisibility(ImageView.GONE);
				mPullImage.clearAnimation();
				mPullImage.setImageResource(R.drawable.pull_down_ok);
				mPullImage.setVisibility(ImageView.VISIBLE);
				mPullMessage.setText(R.string.pull_down_ok);
			} else {
				mLoadingCloud.stop();
				mPullProgress.setVisibility(ImageView.GONE);
				mPullImage.clearAnimation();
				mPullImage.setImageResource(R.drawable.pull_down_fail);
				mPullImage.setVisibility(ImageView.VISIBLE);
				mPullMessage.setText(R.string.pull_down_fail);
			}
			postDelayed(new Runnable() {
				@Override
				public void run() {
					onRefreshEnded();
				}
			}, HEADER_REFRESH_ENDED_DELAY);
		}
	}
}
