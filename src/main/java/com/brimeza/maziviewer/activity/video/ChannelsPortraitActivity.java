/*
 * Portrait screen that plays one device's channels in a 1x1, 2x2 or 3x3 grid, with a strip of
 * device names for switching devices and three tabs for switching the grid size. setDeviceVideo is
 * the shared entry point: it picks the device, applies the grid size and selects the page. The
 * same extra keys carry the device SN, the first channel of the current page and the grid size in
 * three places: into this screen, to the landscape screen, and back as results. onResume keeps the
 * screen on and starts the orientation sensor and network stats, and onPause undoes this and stops
 * all streams.
 */
package com.brimeza.maziviewer.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Channel;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.util.ScreenOrientation;
import com.brimeza.maziviewer.widget.DeviceVideosView;
import com.brimeza.maziviewer.widget.DeviceView;
import com.brimeza.maziviewer.widget.HorizontalDeviceNameView;
import com.brimeza.maziviewer.widget.NetworkStatsView;
import com.brimeza.maziviewer.widget.SingleVideoView;
import com.brimeza.maziviewer.widget.TabItem;
import com.brimeza.maziviewer.widget.TitleView;

import java.util.List;

/**
 * 通道播放页的竖屏界面
**/
public class ChannelsPortraitActivity extends BaseActivity{
	static final String TAG = ChannelsPortraitActivity.class.getSimpleName();		// for debug

	/**
	 * Request code for the landscape screen, matched in onActivityResult.
	 */
	static final int REQUEST_CHANNELS_LANDSCAPE = 40;

	/**
	 * These values are passed to RadioGroup.check as ids and compared with checkedId in
	 * onTabGridChanged, so both places must keep using the same constants.
	 */
	static final int TAB_GRID_1 = 0;
	static final int TAB_GRID_4 = 1;
	static final int TAB_GRID_9 = 2;

	/**
	 * Width-to-height ratio of the video area. For example, a width of 1080 gives a height of
	 * (int)(1080 / 1.777…) = 607.
	 */
	static final float DEFAULT_VIDEO_SCALE = 16f / 9f;

	/**
	 * These extra keys are used in all three directions: the launch intent, the request to the
	 * landscape screen, and the result intents.
	 */
	public static final String REQUEST_DEVICE_SN = "DeviceSn";
	public static final String REQUEST_CHANNEL_INDEX = "ChannelIndex";
	public static final String REQUEST_ROW_COUNT = "RowCount";
	public static final String REQUEST_COLUMN_COUNT = "ColumnCount";

	TitleView mTitleView;
	DeviceVideosView mDeviceVideos;
	DeviceView mDeviceView;
	ImageView mFullScreen;
	RadioGroup mTabGridGroup;
	TabItem mTabGrid1;
	TabItem mTabGrid4;
	TabItem mTabGrid9;
	NetworkStatsView mNetworkStats;
	HorizontalDeviceNameView mDeviceNameMenu;

	ScreenOrientation mScreenOrientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		setContentView(R.layout.activity_channels_portrait);

		init();

		// Only landscape and reverse landscape switch screens; portrait readings fall through the
		// switch and are ignored.
		mScreenOrientation = new ScreenOrientation(this);
		mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {

			@Override
			public void onScreenOrientation(int screenOrientation) {
				switch(screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					onScreenOrientationLandscape();
					break;
				}
			}
		});

		// This must run after init, because it uses mDeviceNameMenu and mDeviceVideos.
		onGetInitIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");

		// This undoes the flag and sensor set in onResume, so neither stays active while the
		// screen is hidden.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mScreenOrientation.disable();

		// All streams of the current device are stopped when the screen is left; with no device
		// set, nothing is stopped.
		Device device = mDeviceVideos.getDevice();
		if (device != null) {
			device.stopAll();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mScreenOrientation.enable();

		onUpdateNetworkStats();
	}

	@Override
	public void onBackPressed() {
		// The result is built before the device is cleared, because onSetResultIntent reads the
		// current device and page from mDeviceVideos.
		onSetResultIntent();
		mDeviceVideos.setDevice(null);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK with data restores the view. Missing extras default to channel 0 and a
		// 1x1 grid.
		if (REQUEST_CHANNELS_LANDSCAPE == requestCode
				&& Activity.RESULT_OK == resultCode) {
			if (data != null) {
				String deviceSn = data.getStringExtra(REQUEST_DEVICE_SN);
				int channelIndex = data.getIntExtra(REQUEST_CHANNEL_INDEX, 0);
				int rowCount = data.getIntExtra(REQUEST_ROW_COUNT, 1);
				int columnCount = data.getIntExtra(REQUEST_COLUMN_COUNT, 1);
				Log.v(TAG, "接收ChannelsLandscapeActivity的返回参数：deviceSn=" + deviceSn
						+ ", channelIndex=" + channelIndex + ", rowCount=" + rowCount + ", columnCount=" + columnCount);

				mDeviceNameMenu.setSelectedDevice(deviceSn);
				// The page switch is delayed by the device_video_delayed_time resource, not
				// applied at once.
				setDeviceVideo(deviceSn, channelIndex, rowCount, columnCount,
						getResources().getInteger(R.integer.device_video_delayed_time));
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time focus returns, the name strip scrolls so the device now playing is in view.
		if (hasFocus) {
			Device device = mDeviceVideos.getDevice();
			if (device != null) {
				mDeviceNameMenu.scrollToDevice(device.getDeviceSn());
			}
		}
	}

	void init() {
		mTitleView = (TitleView) findViewById(R.id.title_view);
		mTitleView.mLeftImage.setImageResource(R.drawable.title_arrow_left2);
		mTitleView.mLeftText0.setVisibility(View.GONE);
		mTitleView.mLeftText1.setVisibility(View.GONE);
		mTitleView.mCenter.setVisibility(View.GONE);
		mTitleView.mRight.setVisibility(View.GONE);
		mTitleView.mLeftImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mDeviceVideos = (DeviceVideosView) findViewById(R.id.device_videos);
		mDeviceVideos.setVideoScale(SingleVideoView.VIDEO_SCALE_FULL);
		mDeviceVideos.setVideoType(40);
		mDeviceVideos.setSound(false);
		mDeviceVideos.setGuestureFlag(DeviceVideosView.GUESTURE_FLAG_ALL);
		mDeviceVideos.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// The listener forces the view's height to width / DEFAULT_VIDEO_SCALE. A zero
				// width (not yet laid out) is skipped. Setting params only when the height differs
				// stops the relayout from triggering itself again.
				int width = right - left;
				int height = bottom - top;
				int desiredHeght = (int) (width / DEFAULT_VIDEO_SCALE);
				if (width > 0 && desiredHeght != height) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					params.height = desiredHeght;
					v.setLayoutParams(params);
				}
			}
		});
		mDeviceVideos.setOnDeviceListener(new DeviceVideosView.OnDeviceListener() {

			@Override
			public void onGridSizeChanged(int newRowCount, int newColumnCount) {
				// Only the square grids 1x1, 2x2 and 3x3 map to a tab; any other size leaves the
				// tab selection unchanged.
				if (1 == newRowCount && 1 == newColumnCount) {
					mTabGrid1.setSelected(true);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(false);
				} else if (2 == newRowCount && 2 == newColumnCount) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(true);
					mTabGrid9.setSelected(false);
				} else if (3 == newRowCount && 3 == newColumnCount) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(true);
				}
			}

			@Override
			public void onDeviceChanged(Device newDevice) {
				if (newDevice != null) {
					mDeviceView.setDevice(newDevice);
					mDeviceView.updateState(newDevice.getConnectionState());
				}
			}

			@Override
			public void onDeviceStateChanged(Device device, int newState) {
				switch (newState) {
				case Device.DEVICE_STATE_CONNECTING:	// connecting
					SingleVideoView[] singleVideoViews = mDeviceVideos.getCurrentPageVideoViews();
					if (singleVideoViews != null) {
						for (SingleVideoView singleVideoView : singleVideoViews) {
							if (singleVideoView != null) {
								singleVideoView.setVideoMessage(R.string.connecting);
							}
						}
					}
					break;
				// Setting the same page index again makes the view reload the current page now
				// that the device is connected.
				case Device.DEVICE_STATE_CONNECTED:		// connected: reload the current page
					int currentIndex = mDeviceVideos.getCurrentPage();
					mDeviceVideos.setCurrentPage(currentIndex);
					break;
				case Device.DEVICE_STATE_DISCONNECTED:		// disconnected
					singleVideoViews = mDeviceVideos.getCurrentPageVideoViews();
					if (singleVideoViews != null) {
						String message = UniformError.getErrorMessage(ChannelsPortraitActivity.this, UniformError.ERR_DEVICE_DISCONNECTED);
						for (SingleVideoView singleVideoView : singleVideoViews) {
							if (singleVideoView != null) {
								singleVideoView.setVideoMessage(message);
								singleVideoView.setVideoDefaultPicture(true);
							}
						}
					}
					break;
				}
				// The device view's state is updated for every new state, including ones the
				// switch does not handle.
				mDeviceView.updateState(newState);
			}

			@Override
			public void onChannelChanged(Device device, Channel[] newChannels) {
				// 通道变化无需变化
			}

			@Override
			public void onGuestureActionChanged(DeviceVideosView.GUESTURE_ACTION guestureAction) {
			}
		});

		mDeviceView = (DeviceView) findViewById(R.id.device_view);
		mDeviceView.mDeviceSn.setVisibility(View.GONE);
		mDeviceView.mDeviceDiagnosis.setVisibility(View.GONE);
		mDeviceView.mArrawRight.setVisibility(View.GONE);
		mDeviceView.mAlreadyAdded.setVisibility(View.GONE);

		mFullScreen = (ImageView) findViewById(R.id.full_screen);
		mFullScreen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onScreenOrientationLandscape();
			}
		});

		mTabGridGroup = (RadioGroup) findViewById(R.id.tab_grid);
		mTabGridGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onTabGridChanged(checkedId);
			}
		});

		// Both sizes come from image_large, so every tab icon is square.
		int tabImageWidth = (int) getResources().getDimension(R.dimen.image_large);
		int tabImageHeight = (int) getResources().getDimension(R.dimen.image_large);

		mTabGrid1 = (TabItem) findViewById(R.id.grid_1);
		mTabGrid1.mImage.setImageResource(R.drawable.tab_grid_1_portrait);
		ViewGroup.LayoutParams params = mTabGrid1.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid1.mImage.setLayoutParams(params);
		mTabGrid1.mText.setVisibility(View.GONE);
		mTabGrid1.mRedOval.setVisibility(View.GONE);
		mTabGrid1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// clearCheck comes first because RadioGroup.check does nothing when the id is
				// already checked; this way tapping the active tab still reaches onTabGridChanged.
				// The -1 that clearCheck reports matches no case there, so the grid size and page
				// are left as they are.
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_1);
			}
		});

		mTabGrid4 = (TabItem) findViewById(R.id.grid_4);
		mTabGrid4.mImage.setImageResource(R.drawable.tab_grid_4_portrait);
		params = mTabGrid4.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid4.mImage.setLayoutParams(params);
		mTabGrid4.mText.setVisibility(View.GONE);
		mTabGrid4.mRedOval.setVisibility(View.GONE);
		mTabGrid4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_4);
			}
		});

		mTabGrid9 = (TabItem) findViewById(R.id.grid_9);
		mTabGrid9.mImage.setImageResource(R.drawable.tab_grid_9_portrait);
		params = mTabGrid9.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid9.mImage.setLayoutParams(params);
		mTabGrid9.mText.setVisibility(View.GONE);
		mTabGrid9.mRedOval.setVisibility(View.GONE);
		mTabGrid9.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_9);
			}
		});

		mNetworkStats = (NetworkStatsView) findViewById(R.id.network_stats);
		mNetworkStats.setRxSpeed(mAccount.getNetworkRxSpeed());

		mDeviceNameMenu = (HorizontalDeviceNameView) findViewById(R.id.device_name_menu);
		mDeviceNameMenu.setDeviceList(mAccount.getDevices(Account.ORDER_BY_DESCENDING));
		mDeviceNameMenu.setDeviceChangedListener(new HorizontalDeviceNameView.OnDeviceChangedListener() {

			@Override
			public void OnDeviceChanged(String newDeviceSn) {
				mDeviceNameMenu.setSelectedDevice(newDeviceSn);

				setDeviceVideo(newDeviceSn, -1,
					mDeviceVideos.getRowCount(), mDeviceVideos.getColumnCount(), 0);
			}
		});
	}

	/**
	 * For the launch intent, a missing channel defaults to -1 (so the fallback page is used), not
	 * the 0 used for landscape results.
	 */
	void onGetInitIntent() {
		Intent intent = getIntent();
		String deviceSn = intent.getStringExtra(REQUEST_DEVICE_SN);
		int channelIndex = intent.getIntExtra(REQUEST_CHANNEL_INDEX, -1);
		int rowCount = intent.getIntExtra(REQUEST_ROW_COUNT, 1);
		int columnCount = intent.getIntExtra(REQUEST_COLUMN_COUNT, 1);
		Log.v(TAG, "接收初始化参数：deviceSn=" + deviceSn
				+ ", channelIndex=" + channelIndex + ", rowCount=" + rowCount + ", columnCount=" + columnCount);

		mDeviceNameMenu.setSelectedDevice(deviceSn);
		setDeviceVideo(deviceSn, channelIndex, rowCount, columnCount,
				getResources().getInteger(R.integer.device_video_delayed_time));
	}

	/**
	 * With no device set, the result is still RESULT_OK but carries no extras, so the receiver's
	 * defaults apply. The channel index is that of the first channel on the current page.
	 */
	void onSetResultIntent() {
		Intent intent = new Intent();

		Device curDevice = mDeviceVideos.getDevice();
		if (curDevice != null) {
			intent.putExtra(REQUEST_DEVICE_SN, curDevice.getDeviceSn());
			Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
			if (channels != null && channels.length > 0) {
				intent.putExtra(REQUEST_CHANNEL_INDEX, channels[0].getIndex());
			}
			intent.putExtra(REQUEST_ROW_COUNT, mDeviceVideos.getRowCount());
			intent.putExtra(REQUEST_COLUMN_COUNT, mDeviceVideos.getColumnCount());
		}
		
		setResult(RESULT_OK, intent);
	}

	/**
	 * The current device, page lead channel and grid size are handed to the landscape screen. The
	 * device is then cleared from this view before launch, and onActivityResult sets it again.
	 */
	void onScreenOrientationLandscape() {
		Intent intent = new Intent(this, ChannelsLandscapeActivity.class);

		Device curDevice = mDeviceVideos.getDevice();
		if (curDevice != null) {
			intent.putExtra(REQUEST_DEVICE_SN, curDevice.getDeviceSn());
			int channelPage = mDeviceVideos.getCurrentPage();
			Channel[] channels = mDeviceVideos.getPageChannels(channelPage);
			if (channels != null && channels.length > 0) {
				// The first slot of a page can be null, so the channel extra is left out in that
				// case.
				if (channels[0] != null) {
					intent.putExtra(REQUEST_CHANNEL_INDEX, channels[0].getIndex());
				}
			}
			intent.putExtra(REQUEST_ROW_COUNT, mDeviceVideos.getRowCount());
			intent.putExtra(REQUEST_COLUMN_COUNT, mDeviceVideos.getColumnCount());
		}

		mDeviceVideos.setDevice(null);

		startActivityForResult(intent, REQUEST_CHANNELS_LANDSCAPE);
	}

	/**
	 * The first channel on the current page serves as the anchor. After the grid size changes, the
	 * page is recomputed from that channel's index so the same channel stays on screen. If the
	 * page is empty or its first slot is null, the method returns without changing the grid.
	 */
	void onTabGridChanged(int checkedId) {
		final int curChannelPage = mDeviceVideos.getCurrentPage();
		final Channel[] curChannels = mDeviceVideos.getPageChannels(curChannelPage);
		if (curChannels == null || curChannels.length == 0) {
			return;
		}

		if (curChannels[0] == null) {
			return;
		}
		Channel curChannel = curChannels[0];

		int oldRowCount = mDeviceVideos.getRowCount();
		int oldColumnCount = mDeviceVideos.getColumnCount();
		switch (checkedId) {
		case TAB_GRID_1:
			mDeviceVideos.setGridSize(1, 1);
			break;
		case TAB_GRID_4:
			mDeviceVideos.setGridSize(2, 2);
			break;
		case TAB_GRID_9:
			mDeviceVideos.setGridSize(3, 3);
			break;
		}
		int newRowCount = mDeviceVideos.getRowCount();
		int newColumnCount = mDeviceVideos.getColumnCount();

		// If the size did not change (the same tab, or the -1 from clearCheck), the page is left
		// alone and not reloaded.
		if (newRowCount != oldRowCount
				|| newColumnCount != oldColumnCount) {
			int newChannelPage = mDeviceVideos.channelToPage(curChannel.getIndex());
			mDeviceVideos.setCurrentPage(newChannelPage);
		}
	}

	/**
	 * The device is matched by SN ignoring case, with the first device of the descending list as
	 * the fallback. A null or empty device list returns without changing anything. The grid size
	 * is set before channelToPage is called, so the page is worked out for the new grid.
	 */
	void setDeviceVideo(String deviceSn, final int channelIndex,
			int rowCount, int columnCount, int delayedTime) {
		Device seletedDevice = null;
		List<Device> deviceList = mAccount.getDevices(Account.ORDER_BY_DESCENDING);
		if (deviceList != null && !deviceList.isEmpty()) {
			for (Device device : deviceList) {
				// equalsIgnoreCase(null) returns false, so a null deviceSn matches nothing and the
				// fallback to the first device applies.
				if (device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
					seletedDevice = device;
					break;
				}
			}
			if (seletedDevice == null) {
				seletedDevice = deviceList.get(0);
			}
		} else {
			return;
		}

		mDeviceVideos.setDevice(seletedDevice);
		mDeviceVideos.setGridSize(rowCount, columnCount);
		int channelPage = mDeviceVideos.channelToPage(channelIndex);
		// For an invalid page, the zero channel's index is used as the page if the device has one,
		// otherwise page 0.
		if (!mDeviceVideos.isValidePage(channelPage)) {
			if (seletedDevice.getZeroChannel() == null) {
				channelPage = 0;
			} else {
				channelPage = seletedDevice.getZeroChannel().getIndex();
			}
		}

		// A final copy is needed because the delayed Runnable captures the page.
		final int delayedPageIndex = channelPage;
		// A delay of zero or less switches the page at once; otherwise the switch runs on the
		// view's queue after delayedTime milliseconds.
		if (delayedTime <= 0) {
			mDeviceVideos.setCurrentPage(delayedPageIndex);
		} else {
			mDeviceVideos.postDelayed(new Runnable() {

				@Override
				public void run() {
					mDeviceVideos.setCurrentPage(delayedPageIndex);
				}
			}, delayedTime);
		}
	}

	void onUpdateNetworkStats() {
		// The setting defaults to true, so stats are shown until the user turns them off.
		boolean enableNetworkStats = mReadSP.getBoolean(getResources().getString(R.string.enable_network_stats), true);
		if (enableNetworkStats) {
			mAccount.setNetworkStatsCallback(new Account.NetworkStatsCallback() {

				@Override
				public void onNetworkStats(double txSpeed, final double rxSpeed) {
					// post puts the update on the view's message queue, so it runs on the UI
					// thread whatever thread delivers the callback. Only the receive speed is
					// displayed.
					mNetworkStats.post(new Runnable() {

						@Override
						public void run() {
							mNetworkStats.setRxSpeed(rxSpeed);
						}
					});
				}
			});
			mNetworkStats.setVisibility(View.VISIBLE);
		} else {
			// Clearing the callback stops further speed updates while the view is hidden.
			mAccount.setNetworkStatsCallback(null);
			mNetworkStats.setVisibility(View.GONE);
		}
	}
}
