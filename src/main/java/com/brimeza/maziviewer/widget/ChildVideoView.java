/*
 * A panel holding up to two SingleVideoView cells inflated from a layout, with a bottom spacer and
 * a line that can be hidden. A GestureDetector on the panel turns double taps and long presses
 * into OnChildGestureListener calls. Each call names the cell under the finger, found by comparing
 * the touch point with each cell's bounds. setColumnCount decides whether one cell or both are
 * shown.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeza.maziviewer.R;

public class ChildVideoView extends LinearLayout {
	
	static final String TAG = ChildVideoView.class.getSimpleName();
	
	public static final int MAX_COLUMN_COUNT = 2;

	public ChildVideoView(Context context) {
		super(context);
		
		init(context);
	}
	
	public ChildVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public ChildVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	View mBottomSpace;
	View mLastLine;
	/**
	 * Fixed two-slot array whose slots stay null when inflation is skipped in edit mode.
	 */
	SingleVideoView[] mVideoViews = new SingleVideoView[MAX_COLUMN_COUNT];
	int mColumnCount = MAX_COLUMN_COUNT;
	
	void init(Context context) {
		if (!isInEditMode()) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = layoutInflater.inflate(R.layout.widget_child_video, this);
			
			mBottomSpace = view.findViewById(R.id.bottom_space);
			mLastLine = view.findViewById(R.id.line_bottom);
			mVideoViews[0] = (SingleVideoView) view.findViewById(R.id.video_0);
			mVideoViews[1] = (SingleVideoView) view.findViewById(R.id.video_1);
			
			mGestureDetector = new GestureDetector(getContext(), new ChildViewGestureListener());
			// The detector's result is returned. When the detector declines the down event, the
			// view's own touch handling takes over.
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
			});
		}
	}
	
	public interface OnChildGestureListener {
		public void onDoubleTap(ChildVideoView childView, SingleVideoView videoView);
		public void onLongPress(ChildVideoView childView, SingleVideoView videoView);
	}
	
	GestureDetector mGestureDetector = null;
	OnChildGestureListener mOnGestureListener = null;
	
	class ChildViewGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Cells are tested in order. The first cell whose bounds hold the point gets the
			// listener call, and the tap is consumed. With no listener the loop stops and the
			// default false result is returned.
			for (int i = 0; i < MAX_COLUMN_COUNT; i++) {
				SingleVideoView v = mVideoViews[i];
				if (null == v) {
					continue;
				}
				
				RectF rc = new RectF(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				if (rc.contains(e.getX(), e.getY())) {
					if (null != mOnGestureListener) {
						mOnGestureListener.onDoubleTap(ChildVideoView.this, v);
						return true;
					} else {
						break;
					}
				}
			}
			
			return super.onDoubleTap(e);
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			// Unlike double tap, this loop does not stop at a match, so every cell holding the
			// point is reported, and the default handler always runs afterwards.
			for (int i = 0; i < MAX_COLUMN_COUNT; i++) {
				SingleVideoView v = mVideoViews[i];
				if (null == v) {
					continue;
				}
				
				RectF rc = new RectF(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
				if (rc.contains(e.getX(), e.getY())) {
					if (null != mOnGestureListener) {
						mOnGestureListener.onLongPress(ChildVideoView.this, v);
					}
				}
			}
			
			super.onLongPress(e);
		}
	}
	
	public void setOnGestureListener(OnChildGestureListener l) {
		mOnGestureListener = l;
		// Being long-clickable lets the view claim the down event itself, so the rest of the
		// gesture keeps reaching the detector. Without a listener the view is left not
		// long-clickable.
		setLongClickable(null != mOnGestureListener);
	}
	
	public void setColumnCount(int columnCount) {
		// Only 1 selects a single cell; any other value, such as 0 or 3, shows both cells and
		// stores MAX_COLUMN_COUNT.
		if (1 == columnCount) {
			mColumnCount = 1;
			mVideoViews[0].setVisibility(View.VISIBLE);
			mVideoViews[1].setVisibility(View.GONE);
		} else {
			mColumnCount = MAX_COLUMN_COUNT;
			mVideoViews[0].setVisibility(View.VISIBLE);
			mVideoViews[1].setVisibility(View.VISIBLE);
		}
	}
	
	public int getColumnCount() {
		return mColumnCount;
	}
	
	public SingleVideoView[] getVideoViews() {
		// The internal array itself is returned, so callers share the same slots.
		return mVideoViews;
	}
	
	public void showBottom(boolean visible) {
		if (visible) {
			mBottomSpace.setVisibility(View.VISIBLE);
			mLastLine.setVisibility(View.VISIBLE);
		} else {
			mBottomSpace.setVisibility(View.GONE);
			// The spacer leaves the layout, while the line becomes INVISIBLE and still takes up
			// its space.
			mLastLine.setVisibility(View.INVISIBLE);
		}
	}
}
