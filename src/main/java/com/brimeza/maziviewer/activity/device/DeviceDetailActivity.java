/*
 * Shows the details of the account device whose SN comes in the launching Intent, and offers
 * renaming and deletion. onCreate binds the views in init first, then resolves the device from
 * mAccount in onGetInitIntent and closes the screen when none matches. update copies the device's
 * fields into the views. Renaming happens in ModifyDeviceNameActivity, whose OK result triggers
 * another update; deletion goes through a confirm dialog and Account.deleteDevice with a callback.
 */
package com.brimeza.maziviewer.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.ConfirmDialog;
import com.brimeza.maziviewer.widget.TitleView;

public class DeviceDetailActivity extends BaseActivity {
	
	final static String TAG = DeviceDetailActivity.class.getSimpleName();
	
	/**
	 * Request code that onActivityResult checks to recognise the rename screen's result.
	 */
	static final int REQUEST_MODIFY_DEVICE_NAME = 50;
	
	/**
	 * Intent extra key for the device SN. It is read when this screen starts and written when this
	 * screen starts the rename screen.
	 */
	public static final String REQUEST_DEVICE_SN = "DeviceSn";
	
	TitleView mTitleView;
	TextView mDeviceName;
	TextView mDevicePasswrod;
	TextView mDeviceSn;
	TextView mChannelCount;
	TextView mDeviceType;
	TextView mDeviceVersionName;
	TextView mDeviceLocation;
	TextView mDeviceDiagnosis;
	
	/**
	 * Stays null until onGetInitIntent finds the device, and update does nothing while it is null.
	 */
	Device mDevice = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.activity_device_detail);
		init();
		// This must follow init, since update writes into the views that init looks up.
		onGetInitIntent();
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed rename refreshes the screen; a cancel or any other request leaves the
		// views as they are. update re-reads the same mDevice object rather than looking the
		// device up again.
		if(REQUEST_MODIFY_DEVICE_NAME == requestCode && RESULT_OK == resultCode) {
			
			update();
			
		}
	}
	
	void init() {
		
		//标题栏
		mTitleView = (TitleView)findViewById(R.id.title_view);
		mTitleView.mLeftImage.setImageResource(R.drawable.arrow_left);
		mTitleView.mLeftText0.setVisibility(View.GONE);
		mTitleView.mLeftText1.setVisibility(View.GONE);
		mTitleView.mCenterTitle.setText(R.string.device_detail);
		mTitleView.mCenterBottom.setVisibility(View.GONE);
		mTitleView.mRight.setVisibility(View.GONE);
		mTitleView.mLeftImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mDeviceName = (TextView) findViewById(R.id.device_name);
		mDevicePasswrod = (TextView) findViewById(R.id.device_password);
		mDeviceSn = (TextView) findViewById(R.id.device_sn);
		mChannelCount = (TextView) findViewById(R.id.channel_count);
		mDeviceType = (TextView) findViewById(R.id.device_type);
		mDeviceVersionName = (TextView) findViewById(R.id.device_version_name);
		mDeviceLocation = (TextView) findViewById(R.id.device_location_name);
		mDeviceDiagnosis = (TextView) findViewById(R.id.device_diagnosis);
		
		findViewById(R.id.layout_name).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceDetailActivity.this, ModifyDeviceNameActivity.class);
				intent.putExtra(REQUEST_DEVICE_SN, mDevice.getDeviceSn());
				startActivityForResult(intent, REQUEST_MODIFY_DEVICE_NAME);
			}
		});
		
		//删除
		TextView deleteDevice = (TextView) findViewById(R.id.delete_device);
		deleteDevice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onComfirmDeleteDevice();
			}
		});
	}
	
	void onGetInitIntent() {
		
		Intent intent = getIntent();
		// A missing extra gives null here, and that null is passed to findDeviceBySn as is.
		String deviceSn = intent.getStringExtra(REQUEST_DEVICE_SN);
		Log.v(TAG, "接收初始化参数：deviceSn=" + deviceSn);
		
		mDevice = mAccount.findDeviceBySn(deviceSn);
		if(mDevice == null) {
			// With no matching device there is nothing to show, so the screen closes instead of
			// displaying empty fields.
			finish();
		} else {
			update();
		}
	}
	
	void update() {
		
		if(mDevice != null) {
			
			mDeviceName.setText(mDevice.getName());
			
			mDevicePasswrod.setText(mDevice.getUserPassword());
			
			mDeviceSn.setText(mDevice.getDeviceSn());
			
			int channelCount = mDevice.getAllChannels().size();
			// The channel count is the size of getAllChannels, so a device with 4 channels shows
			// "4".
			mChannelCount.setText(Integer.valueOf(channelCount).toString());
			
			mDeviceType.setText(mDevice.getDeviceType());
			
			mDeviceVersionName.setText(mDevice.getDeviceVersionName());
			
			mDeviceLocation.setText(mDevice.getDeviceLocation());
			
			// Zero means the last login had no error, so the diagnosis row and its divider are
			// hidden. Any other code is turned into text by UniformError and both are made visible
			// again, which matters because update can run more than once.
			if(mDevice.getLastLoginError() == 0) {
				findViewById(R.id.layout_diagnosis).setVisibility(View.GONE);
				findViewById(R.id.layout_diagnosis_line).setVisibility(View.GONE);
			} else {
				String text = UniformError.getErrorMessage(this, mDevice.getLastLoginError());
				mDeviceDiagnosis.setText(text);
				findViewById(R.id.layout_diagnosis).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_diagnosis_line).setVisibility(View.VISIBLE);
			}
		}
	}
	
	void onComfirmDeleteDevice() {
		
		final ConfirmDialog dlg = new ConfirmDialog(this);
		// Because the dialog is not cancelable, it closes only through one of its two buttons.
		dlg.setCancelable(false);
		dlg.mTitle.setText(R.string.delete_device);
		dlg.mText1.setText(R.string.delete_device_description);
		// The dialog also carries a second text and date and time pickers, and all three are
		// hidden for this yes/no question.
		dlg.mText2.setVisibility(View.GONE);
		dlg.mDatePicker.setVisibility(View.GONE);
		dlg.mTimePicker.setVisibility(View.GONE);
		//取消
		dlg.mButton1.setText(R.string.cancel);
		dlg.mButton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		//删除
		dlg.mButton2.setText(R.string.delete);
		dlg.mButton2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the request is sent, so it is gone whatever the
				// outcome.
				dlg.dismiss();
				
				// The screen finishes when the device is deleted; a failed delete keeps the device, so
				// the screen stays and shows the error.
				mAccount.deleteDevice(mDevice, new Account.DeleteDeviceCallback() {
					
					@Override
					public void onDeleteDevice(final int errorCode, Object tag) {
						if(errorCode == 0) {
							finish();
							return;
						}
						// The failure toast is posted with runOnUiThread so it is made on the main
						// thread, whichever thread runs the callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(DeviceDetailActivity.this, UniformError.getErrorMessage(
										DeviceDetailActivity.this, errorCode), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}, null);
			}
		});
		
		dlg.show();
	}

}
