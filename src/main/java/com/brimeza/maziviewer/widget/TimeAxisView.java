package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Channel;
import com.brimeza.maziviewer.manager.RecordFileInfo;
import com.brimeza.maziviewer.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Playback time ruler of the bottom bar. The ruler is centred on the channel's current video time
 * and shows the recordings of the day on show as coloured bars. Dragging it picks a new video
 * time; pinching it changes the zoom level (the time axis scale).
 */
public class TimeAxisView extends View {
	
	static final String TAG = TimeAxisView.class.getSimpleName();
	
	/**
	 * Callbacks of the time axis; all of them arrive on the UI thread.
	 */
	public interface TimeAxisListener {
		/** The video time moved on while the video plays (about once a second). */
		void onUpdateVideoTime(Calendar time);
		/** A drag of the ruler started at this time. */
		void onStartChangeVideoTime(Calendar time);
		/** The ruler is being dragged; the time under the centre line. */
		void onChangingVideoTime(Calendar time);
		/** The drag ended; the time the user picked. */
		void onVideoTimeChanged(Calendar time);
	}
	
	static final long HOUR = 3600 * 1000L;
	static final long MINUTE = 60 * 1000L;
	static final long DAY = 24 * HOUR;
	
	/**
	 * Width of the ruler in ms for each scale index, and the steps of its minor and major ticks.
	 */
	static final long[] SCALE_SPANS = { HOUR, 6 * HOUR, 12 * HOUR, 24 * HOUR };
	/**
	 * The three arrays are indexed by mScale and must have the same length. Each major step is a
	 * whole multiple of its minor step; e.g. at scale 0 every fifth 2-minute tick is a 10-minute
	 * major.
	 */
	static final long[] SCALE_MINOR_TICKS = { 2 * MINUTE, 15 * MINUTE, 30 * MINUTE, HOUR };
	static final long[] SCALE_MAJOR_TICKS = { 10 * MINUTE, HOUR, 2 * HOUR, 4 * HOUR };
	
	/** Period of the refresh while a channel is set. */
	static final long UPDATE_PERIOD = 1000;
	
	static final int COLOR_BACKGROUND = 0x80000000;
	static final int COLOR_TICK = 0xFFCCCCCC;
	static final int COLOR_TEXT = 0xFFFFFFFF;
	static final int COLOR_CENTER = 0xFFFF6600;
	static final int COLOR_RECORD_NORMAL = 0xFF3399FF;
	static final int COLOR_RECORD_MOTION = 0xFFFFCC00;
	static final int COLOR_RECORD_ALARM = 0xFFFF3333;
	
	public TimeAxisView(Context context) {
		super(context);
		init(context);
	}
	
	public TimeAxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TimeAxisView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	Channel mChannel;
	TimeAxisListener mListener;
	/**
	 * Always 0..SCALE_SPANS.length - 1, since setTimeAxisScale clamps; onDraw indexes the arrays
	 * with it.
	 */
	int mScale = 0;
	
	/** The time (epoch ms) under the centre line. */
	long mCenterTime = System.currentTimeMillis();
	
	/**
	 * After a drag the picked time is held until the channel reports a video time other than the
	 * one it had when the drag ended (the new video has started).
	 */
	boolean mHolding = false;
	/**
	 * The channel's video time when the last drag ended, or 0 if there was no channel.
	 */
	long mHoldTimestamp = 0;
	
	/** Recordings of the day starting at mRecordDay (local midnight, ms); null if none. */
	List<RecordFileInfo> mRecordFiles;
	/**
	 * 0 means nothing has been queried yet, so the next checkRecordDay queries.
	 */
	long mRecordDay = 0;
	/** Increased on each new query, so an outdated answer is dropped. */
	int mQuerySeq = 0;
	
	/**
	 * The refresh runs only while attached, so a channel set before attach posts nothing.
	 */
	boolean mAttached = false;
	
	// Touch state
	float mDownX;
	long mDownTime;
	boolean mTouching = false;
	boolean mDragging = false;
	boolean mScaling = false;
	float mScaleFactor = 1f;
	int mTouchSlop;
	ScaleGestureDetector mScaleDetector;
	
	Paint mPaint;
	float mDensity;
	/**
	 * Formats in the default time zone, the same zone startOfDay and the tick offset use. Only
	 * used from onDraw on the UI thread.
	 */
	final SimpleDateFormat mLabelFormat = new SimpleDateFormat("HH:mm", Locale.US);
	
	void init(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// scaledDensity makes the labels follow the user's font size setting.
		mPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}
	
	/**
	 * Sets the channel whose video time is shown, or null for none.
	 */
	public void setChannel(Channel channel) {
		// State is reset only on a real change. Setting the same channel again keeps a hold; the
		// sequence bump drops any answer for the old channel.
		if (channel != mChannel) {
			mChannel = channel;
			mHolding = false;
			mRecordFiles = null;
			mRecordDay = 0;
			mQuerySeq++;
			mDragging = false;
			mTouching = false;
		}
		if (channel != null) {
			long timestamp = channel.getVideoTimestamp();
			// A timestamp of 0 means no video time yet, so the ruler stays where it is.
			if (!mHolding && timestamp != 0) {
				mCenterTime = timestamp;
			}
			checkRecordDay();
		}
		// Also stops the refresh when the channel is null.
		startUpdate();
		invalidate();
	}
	
	public int getTimeAxisScale() {
		return mScale;
	}
	
	/**
	 * Sets the zoom level, an index into SCALE_SPANS (0 = one hour across the view, 3 = a day).
	 */
	public void setTimeAxisScale(int scale) {
		// Out-of-range values are clamped, e.g. 7 becomes 3 and -1 becomes 0.
		if (scale < 0) {
			scale = 0;
		} else if (scale >= SCALE_SPANS.length) {
			scale = SCALE_SPANS.length - 1;
		}
		mScale = scale;
		invalidate();
	}
	
	public void setTimeAxisListener(TimeAxisListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
		startUpdate();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mAttached = false;
		removeCallbacks(mUpdateRunnable);
		super.onDetachedFromWindow();
	}
	
	/**
	 * (Re)starts the periodic refresh when the view is attached and has a channel, else stops it.
	 */
	void startUpdate() {
		// Removed first, so repeated calls never run two refresh loops at once.
		removeCallbacks(mUpdateRunnable);
		if (mAttached && mChannel != null) {
			postDelayed(mUpdateRunnable, UPDATE_PERIOD);
		}
	}
	
	final Runnable mUpdateRunnable = new Runnable() {
		
		@Override
		public void run() {
			Channel channel = mChannel;
			if (!mAttached || null == channel) {
				return;
			}
			// While dragging, the user's time wins; the loop still keeps posting.
			if (!mDragging) {
				long timestamp = channel.getVideoTimestamp();
				// A timestamp different from the one at drag end means the new video has started,
				// so the hold ends.
				if (mHolding && timestamp != 0 && timestamp != mHoldTimestamp) {
					mHolding = false;
				}
				if (!mHolding && timestamp != 0) {
					mCenterTime = timestamp;
					// Time updates are reported only while the channel previews or plays back.
					if (mListener != null && (channel.isVideoPreviewing() || channel.isVideoPlaybacking())) {
						mListener.onUpdateVideoTime(toCalendar(mCenterTime));
					}
				}
				checkRecordDay();
				invalidate();
			}
			postDelayed(this, UPDATE_PERIOD);
		}
	};
	
	static Calendar toCalendar(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar;
	}
	
	static long startOfDay(long time) {
		Calendar calendar = toCalendar(time);
		// Local midnight is found from calendar fields rather than by subtracting a fixed length,
		// so days of 23 or 25 hours come out right.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Queries the recordings again when the day under the centre line is not the one queried.
	 * The query blocks on the network, so it runs on the thread pool; the answer is posted back.
	 */
	void checkRecordDay() {
		final Channel channel = mChannel;
		if (null == channel) {
			return;
		}
		// The day follows the centre time, so dragging past midnight queries the next day.
		final long day = startOfDay(mCenterTime);
		if (day == mRecordDay) {
			return;
		}
		// Set before the query returns, so the repeated calls of a drag start only one query per
		// day.
		mRecordDay = day;
		mRecordFiles = null;
		final int seq = ++mQuerySeq;
		Account.getThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				// Runs on a pool thread; files may be null, which shows no bars.
				final List<RecordFileInfo> files = channel.queryRecordFiles(day);
				Log.d(TAG, "queryRecordFiles " + day + ": " + (files == null ? "null" : files.size()));
				post(new Runnable() {
					
					@Override
					public void run() {
						// The sequence drops answers for a day left since; the channel check drops
						// answers after a channel switch.
						if (seq == mQuerySeq && channel == mChannel) {
							mRecordFiles = files;
							invalidate();
						}
					}
				});
			}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Before the first layout the size is 0; returning here avoids dividing by a zero width.
		if (width <= 0 || height <= 0) {
			return;
		}
		long span = SCALE_SPANS[mScale];
		// For example, scale 0 on a 720 px view gives 3,600,000 / 720 = 5000 ms per pixel.
		float msPerPx = (float) span / width;
		long startTime = mCenterTime - span / 2;
		long stopTime = startTime + span;
		float centerX = width / 2f;
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(COLOR_BACKGROUND);
		canvas.drawRect(0, 0, width, height, mPaint);
		
		// Recorded segments, as bars in the lower half.
		List<RecordFileInfo> files = mRecordFiles;
		if (files != null) {
			float barTop = height * 0.55f;
			float barBottom = height * 0.85f;
			for (RecordFileInfo file : files) {
				if (null == file.startTime || null == file.stopTime) {
					continue;
				}
				long begin = file.startTime.getTimeInMillis();
				long end = file.stopTime.getTimeInMillis();
				// Only files wholly outside the ruler are skipped; partly visible ones are clipped
				// when drawn.
				if (end < startTime || begin > stopTime) {
					continue;
				}
				// When both bits are set, alarm colour wins over motion.
				if ((file.fileType & RecordFileInfo.RECORD_FILE_ALARM) != 0) {
					mPaint.setColor(COLOR_RECORD_ALARM);
				} else if ((file.fileType & RecordFileInfo.RECORD_FILE_MOTION) != 0) {
					mPaint.setColor(COLOR_RECORD_MOTION);
				} else {
					mPaint.setColor(COLOR_RECORD_NORMAL);
				}
				float left = centerX + (begin - mCenterTime) / msPerPx;
				float right = centerX + (end - mCenterTime) / msPerPx;
				// At least 1 px, so short recordings stay visible. For example, 30 s at the
				// 24-hour scale over 720 px would be only 0.25 px.
				if (right - left < 1) {
					right = left + 1;
				}
				canvas.drawRect(Math.max(left, 0), barTop, Math.min(right, width), barBottom, mPaint);
			}
		}
		
		// Ticks, aligned to the local time, with labels on the major ones.
		long minor = SCALE_MINOR_TICKS[mScale];
		long major = SCALE_MAJOR_TICKS[mScale];
		// The offset at the centre time is applied to the whole ruler, so ticks fall on local
		// clock boundaries.
		long offset = TimeZone.getDefault().getOffset(mCenterTime);
		long localStart = startTime + offset;
		// Rounds up to the first whole minor step after the ruler's start. For example, with a
		// 15-minute step a start at 10:07 gives 10:15.
		long tick = (localStart / minor + 1) * minor;
		mPaint.setColor(COLOR_TICK);
		mPaint.setStrokeWidth(mDensity);
		float textY = height * 0.45f;
		for (; tick - offset <= stopTime; tick += minor) {
			float x = centerX + (tick - offset - mCenterTime) / msPerPx;
			// Tested in local ms, so at scale 3 the 4-hour labels land on local 00:00, 04:00, and
			// so on.
			boolean isMajor = 0 == tick % major;
			float tickHeight = isMajor ? height * 0.25f : height * 0.12f;
			mPaint.setColor(COLOR_TICK);
			canvas.drawLine(x, 0, x, tickHeight, mPaint);
			if (isMajor) {
				mPaint.setColor(COLOR_TEXT);
				// The UTC time goes back to the formatter, which adds the zone offset again.
				canvas.drawText(mLabelFormat.format(tick - offset), x, textY, mPaint);
			}
		}
		
		// Centre line: the current video time.
		mPaint.setColor(COLOR_CENTER);
		mPaint.setStrokeWidth(2 * mDensity);
		canvas.drawLine(centerX, 0, centerX, height, mPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a channel, touches are not consumed and pass to the parent.
		if (null == mChannel) {
			return false;
		}
		// The detector sees every event first, including pointer downs and ups it needs to track a
		// pinch.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			mDragging = false;
			mScaling = false;
			mDownX = event.getX();
			// Drag base: the new time is this time minus the finger travel in ms, so dragging
			// right shows earlier times.
			mDownTime = mCenterTime;
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger means a pinch, unless a drag already started.
			if (!mDragging) {
				mScaling = true;
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (mTouching && !mScaling) {
				float dx = event.getX() - mDownX;
				// The slop keeps a tap from counting as a drag.
				if (!mDragging && Math.abs(dx) > mTouchSlop) {
					mDragging = true;
					// Stops a scrolling parent from taking over the drag.
					getParent().requestDisallowInterceptTouchEvent(true);
					if (mListener != null) {
						mListener.onStartChangeVideoTime(toCalendar(mCenterTime));
					}
				}
				if (mDragging) {
					// For example, a 100 px drag at scale 0 on 720 px moves the time 500,000 ms (8
					// min 20 s) back.
					float msPerPx = (float) SCALE_SPANS[mScale] / getWidth();
					mCenterTime = mDownTime - (long) (dx * msPerPx);
					checkRecordDay();
					invalidate();
					if (mListener != null) {
						mListener.onChangingVideoTime(toCalendar(mCenterTime));
					}
				}
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				// The picked time is kept until the channel reports a different timestamp.
				mHolding = true;
				if (mListener != null) {
					mListener.onVideoTimeChanged(toCalendar(mCenterTime));
				}
				Channel channel = mChannel;
				// The refresh compares later timestamps with this one to see when the hold can
				// end.
				mHoldTimestamp = channel != null ? channel.getVideoTimestamp() : 0;
			}
			mTouching = false;
			mScaling = false;
			break;
			
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag goes back to the time it started from.
			if (mDragging) {
				mDragging = false;
				mCenterTime = mDownTime;
				invalidate();
				if (mListener != null) {
					mListener.onChangingVideoTime(toCalendar(mCenterTime));
				}
			}
			mTouching = false;
			mScaling = false;
			break;
			
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Pinching out zooms in (a smaller span), pinching in zooms out, one level per step.
	 */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mScaleFactor = 1f;
			// A pinch that begins after a drag started is ignored.
			return !mDragging;
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			// The factor accumulates over events and resets after each step. For example,
			// spreading the fingers to 1.6 times their distance zooms in one level; 0.67 is about
			// 1 / 1.5.
			if (mScaleFactor > 1.5f && mScale > 0) {
				setTimeAxisScale(mScale - 1);
				mScaleFactor = 1f;
			} else if (mScaleFactor < 0.67f && mScale < SCALE_SPANS.length - 1) {
				setTimeAxisScale(mScale + 1);
				mScaleFactor = 1f;
			}
			return true;
		}
	}
}
