/*
 * Lets the user rename one device, found by the serial number passed in the launching intent.
 * onCreate calls init before onGetInitIntent because the latter fills mDeviceName, which init
 * binds. Save shows a PromptDialog and calls setName on the device. The callback result is posted
 * back to the views: zero closes the screen, and any other code is shown as a toast. Back always
 * reports RESULT_OK to the caller.
 */
package com.brimeza.maziviewer.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.brimeza.maziviewer.widget.TitleView;

public class ModifyDeviceNameActivity extends BaseActivity {

	static final String TAG = ModifyDeviceNameActivity.class.getSimpleName();

	public final static String REQUEST_DEVICE_SN = "DeviceSn";

	TitleView mTitleView;
	EditText mDeviceName;

	Device mDevice = null;
	private PromptDialog mPromptDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
		setContentView(R.layout.activity_modify_device_name);
		init();
		onGetInitIntent();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity if it closes while a rename
		// is still pending.
		if (mPromptDlg != null) {
			mPromptDlg.dismiss();
			mPromptDlg = null;
		}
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
	public void onBackPressed() {
		// Back, the title arrow and a successful save all end here, so the caller gets RESULT_OK
		// whether or not the name changed.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	void init() {
		mTitleView = (TitleView) findViewById(R.id.title_view);
		mTitleView.mLeftImage.setImageResource(R.drawable.arrow_left);
		mTitleView.mLeftText0.setVisibility(View.GONE);
		mTitleView.mLeftText1.setVisibility(View.GONE);
		mTitleView.mCenterTitle.setText(R.string.modify_device_name);
		mTitleView.mCenterBottom.setVisibility(View.GONE);
		mTitleView.mRight.setVisibility(View.GONE);
		mTitleView.mLeftImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mDeviceName = (EditText) findViewById(R.id.device_name);
		View save = findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPromptDlg = PromptDialog.show(ModifyDeviceNameActivity.this,
						R.string.modifying,
						false);
				mDevice.setName(mDeviceName.getText().toString(), new Device.SetNameCallback() {
					@Override
					public void onSetName(final int error, Object tag) {
						// post runs the handling on the UI thread that owns the views, whatever
						// thread invokes onSetName.
						mDeviceName.post(new Runnable() {
							@Override
							public void run() {
								// The null check covers onDestroy having already dismissed and
								// cleared the dialog.
								if (mPromptDlg != null) {
									mPromptDlg.dismiss();
									mPromptDlg = null;
								}
								if (error == 0) {
									onBackPressed();
								} else {
									// Non-zero codes are turned into user text by UniformError
									// rather than shown raw.
									String text = UniformError.getErrorMessage(ModifyDeviceNameActivity.this, error);
									Toast t = Toast.makeText(ModifyDeviceNameActivity.this,
											text, Toast.LENGTH_LONG);
									t.show();
								}
							}
						});
					}
				}, null);
			}
		});
	}

	void onGetInitIntent() {
		Intent intent = getIntent();
		String deviceSn;
		deviceSn = intent.getStringExtra(REQUEST_DEVICE_SN);
		Log.v(TAG, "接收初始化参数：deviceSn=" + deviceSn);

		mDevice = mAccount.findDeviceBySn(deviceSn);
		// With no device for this serial there is nothing to rename, so the screen closes without
		// filling the field.
		if (mDevice == null) {
			finish();
		} else {
			mDeviceName.setText(mDevice.getName());
			// Places the cursor after the last character; for the name "Cam1", length 4 puts it
			// after the "1".
			mDeviceName.setSelection(mDevice.getName().length());
		}
	}
}
