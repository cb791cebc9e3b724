/*
 * A compact row for one Device in a group list, showing its icon, name and connection state. Its
 * bottom line is visible only while the device is not connected. Gestures anywhere on the row go
 * through a GestureDetector to OnGroupGestureListener. Connection changes arrive through a
 * callback registered on the device; each change is posted to the UI thread, redrawn and
 * forwarded. setDevice must be called before setOnDeviceStateListener, because the callback is
 * only registered while a device is bound.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Device;

public class GroupDeviceView extends RelativeLayout {
	
	static final String TAG = GroupDeviceView.class.getSimpleName();
	
	public GroupDeviceView(Context context) {
		super(context);
		
		init(context);
	}
	
	public GroupDeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public GroupDeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	ImageView mDeviceImage;
	TextView mDeviceName;
	TextView mDeviceState;
	View mLineBottom;
	
	void init(Context context) {
		if (!isInEditMode()) {
			LayoutInflater inflate = LayoutInflater.from(context);
			View view = inflate.inflate(R.layout.widget_group_device, this);
			
			mDeviceImage = (ImageView) view.findViewById(R.id.device_image);
			mDeviceName = (TextView) view.findViewById(R.id.device_name);
			mDeviceState = (TextView) view.findViewById(R.id.device_state);
			mLineBottom = view.findViewById(R.id.line_bottom);
			
			mGestureDetector = new GestureDetector(getContext(), new GroupViewGestureListener());
			// Returns the detector's verdict. When the detector declines the down event, the
			// view's own touch handling decides whether later events arrive, and that handling is
			// long-clickable once a listener is set.
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
			});
		}
	}
	
	public interface OnGroupGestureListener {
		public void onDoubleTap(GroupDeviceView groupView);
		public void onLongPress(GroupDeviceView groupView);
	}
	
	GestureDetector mGestureDetector = null;
	OnGroupGestureListener mOnGestureListener = null;
	
	class GroupViewGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap anywhere on the row is reported and consumed when a listener exists;
			// otherwise the default result is returned.
			boolean ret = false;
			if (null != mOnGestureListener) {
				mOnGestureListener.onDoubleTap(GroupDeviceView.this);
				ret = true;
			} else {
				ret = super.onDoubleTap(e);
			}
			
			return ret;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			if (null != mOnGestureListener) {
				mOnGestureListener.onLongPress(GroupDeviceView.this);
			}
			
			// The default long-press handler runs whether or not a listener was told.
			super.onLongPress(e);
		}
	}
	
	public void setOnGestureListener(OnGroupGestureListener l) {
		mOnGestureListener = l;
		// The view is long-clickable only while a listener is set. This lets it claim the down
		// event, so the detector sees the whole gesture.
		setLongClickable(null != mOnGestureListener);
	}
	
	/**
	 * Bound device; while it is null, updateState changes nothing and setOnDeviceStateListener
	 * only stores the listener.
	 */
	Device mDevice = null;
	
	public void setDevice(Device device) {
		mDevice = device;
		if (mDevice != null) {
			updateState(mDevice.getConnectionState());
		}
	}
	
	public Device getDevice() {
		return mDevice;
	}

	public interface OnDeviceStateListener {
		public void onDeviceStateChanged(GroupDeviceView deviceView, Device device, int state);
	}
	
	OnDeviceStateListener mDeviceStateListener = null;
	
	public void setOnDeviceStateListener(OnDeviceStateListener l) {
		mDeviceStateListener = l;
		if (mDevice != null) {
			if (mDeviceStateListener == null) {
				// A null listener hands null to the device in place of a callback.
				mDevice.setConnectionStateCallback(null, null);
			} else {
				mDevice.setConnectionStateCallback(new Device.OnConnectionStateCallback() {
					@Override
					public void onConnectionStateChanged(final int state, Object param) {
						// The update is queued on the UI thread with post, so it runs there
						// whichever thread reported the state.
						GroupDeviceView.this.post(new Runnable() {
							@Override
							public void run() {
								updateState(state);
								
								// Re-checked because the listener can be set to null before the
								// queued runnable runs.
								if (mDeviceStateListener != null) {
									mDeviceStateListener.onDeviceStateChanged(GroupDeviceView.this, mDevice, state);
								}
							}
						});
					}
				}, null);
			}
		}
	}

	public void updateState(int state) {
		// Only the name is refreshed for every state; an unknown state leaves the icon, text and
		// line as they were.
		if (mDevice != null) {
			mDeviceName.setText(mDevice.getName());
			switch (state) {
			case Device.DEVICE_STATE_CONNECTED:
				mDeviceImage.setImageResource(R.drawable.device_online);
				String text = getResources().getString(R.string.channel);
				// Shows the channel count followed by the channel string, so 8 channels give "8"
				// plus that text.
				mDeviceState.setText(new StringBuilder(String.valueOf(mDevice.getAllChannels().size())).append(text).toString());
				// INVISIBLE hides the line but keeps its space, so the row height stays the same
				// when the state flips.
				mLineBottom.setVisibility(View.INVISIBLE);
				break;
			case Device.DEVICE_STATE_DISCONNECTED:
				mDeviceImage.setImageResource(R.drawable.device_offline);
				mDeviceState.setText(R.string.offline);
				mLineBottom.setVisibility(View.VISIBLE);
				break;
			case Device.DEVICE_STATE_CONNECTING:
				mDeviceImage.setImageResource(R.drawable.device_offline);
				mDeviceState.setText(R.string.connecting);
				mLineBottom.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
}
