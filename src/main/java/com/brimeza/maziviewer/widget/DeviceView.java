/*
 * A list row for one Device, showing its icon, name, serial number, connection state and a
 * login-error diagnosis. setDevice draws the device's current state at once.
 * setOnDeviceStateListener then registers a connection-state callback on that device. The callback
 * posts each change to the UI thread, redraws the row and forwards the change. setDevice must come
 * first, because the callback is only registered while a device is set, and binding another device
 * later does not move it.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.UniformError;

public class DeviceView extends RelativeLayout {
	
	static final String TAG = DeviceView.class.getSimpleName();
	
	public DeviceView(Context context) {
		super(context);
		
		init(context);
	}
	
	public DeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public DeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	public ImageView mDeviceImage;
	public ImageView mArrawRight;
	public TextView mDeviceName;
	public TextView mDeviceSn;
	public TextView mDeviceState;
	public TextView mDeviceDiagnosis;
	public TextView mAlreadyAdded;
	/**
	 * Bound device; while it is null, updateState changes nothing.
	 */
	Device mDevice;
	
	void init(Context context) {
		if (!isInEditMode()) {
			LayoutInflater inflate = LayoutInflater.from(context);
			View view = inflate.inflate(R.layout.widget_device, this);
			
			mDeviceImage = (ImageView) view.findViewById(R.id.device_image);
			mDeviceName = (TextView) view.findViewById(R.id.device_name);
			mDeviceSn = (TextView) view.findViewById(R.id.device_sn);
			mDeviceState = (TextView) view.findViewById(R.id.device_state);
			mDeviceDiagnosis = (TextView) view.findViewById(R.id.device_diagnosis);
			mArrawRight = (ImageView) view.findViewById(R.id.arrow_right);
			mAlreadyAdded = (TextView) view.findViewById(R.id.text_added);
		}
	}
	
	public void setDevice(Device device) {
		mDevice = device;
		if (mDevice != null) {
			// The row is drawn from the state the device reports now.
			updateState(mDevice.getConnectionState());
		}
	}
	
	public Device getDevice() {
		return mDevice;
	}
	
	public interface OnDeviceStateListener {
		public void onDeviceStateChanged(DeviceView deviceView, Device device, int state);
	}
	
	OnDeviceStateListener mDeviceStateListener = null;
	
	public void setOnDeviceStateListener(OnDeviceStateListener l) {
		mDeviceStateListener = l;
		if (mDevice != null) {
			if (mDeviceStateListener == null) {
				// Clearing the listener hands null to the device rather than leaving the old
				// callback in place.
				mDevice.setConnectionStateCallback(null, null);
			} else {
				mDevice.setConnectionStateCallback(new Device.OnConnectionStateCallback() {
					@Override
					public void onConnectionStateChanged(final int state, Object param) {
						// post queues the work on the UI thread, so the views are only touched
						// there, whichever thread reports the change.
						DeviceView.this.post(new Runnable() {
							@Override
							public void run() {
								updateState(state);
								
								// Checked again inside the runnable, because the listener may be
								// cleared between the report and the run.
								if (mDeviceStateListener != null) {
									mDeviceStateListener.onDeviceStateChanged(DeviceView.this, mDevice, state);
								}
							}
						});
					}
				}, null);
			}
		}
	}

	public void updateState(int state) {
		// Name and serial are refreshed for any state. A state other than the three handled leaves
		// the icon, state and diagnosis text as they were.
		if (mDevice != null) {
			mDeviceName.setText(mDevice.getName());
			mDeviceSn.setText(mDevice.getDeviceSn());
			switch (state) {
			case Device.DEVICE_STATE_CONNECTED:
				mDeviceImage.setImageResource(R.drawable.device_online);
				String text = getResources().getString(R.string.channel);
				// The state text is the channel count followed by the channel string, so 4
				// channels give "4" plus that string.
				mDeviceState.setText(new StringBuilder(String.valueOf(mDevice.getAllChannels().size())).append(text).toString());
				// A connected device has no diagnosis, so old error text is cleared.
				mDeviceDiagnosis.setText("");
				break;
			case Device.DEVICE_STATE_DISCONNECTED:
				mDeviceImage.setImageResource(R.drawable.device_offline);
				mDeviceState.setText(R.string.offline);
				// Offline and connecting both show the offline icon and the message for the
				// device's last login error.
				text = UniformError.getErrorMessage(getContext(), mDevice.getLastLoginError());
				mDeviceDiagnosis.setText(text);
				break;
			case Device.DEVICE_STATE_CONNECTING:
				mDeviceImage.setImageResource(R.drawable.device_offline);
				mDeviceState.setText(R.string.connecting);
				text = UniformError.getErrorMessage(getContext(), mDevice.getLastLoginError());
				mDeviceDiagnosis.setText(text);
				break;
			}
		}
	}
}
