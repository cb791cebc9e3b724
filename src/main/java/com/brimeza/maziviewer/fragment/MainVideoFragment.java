/*
 * Shows the account's devices as an expandable list, with one header per device and child rows
 * holding one or two channel videos each. Videos start as rows are bound and stop when the
 * fragment pauses or is hidden. The list, adapter and tip views built in onCreateView must exist
 * before onResume or onHiddenChanged use them. Turning to landscape opens the landscape channel
 * screen for the first visible device or channel. When that screen or the portrait screen returns,
 * the list scrolls to the device and channel it reports. A connectivity receiver, registered in
 * onResume and unregistered in onPause, shows a lasting disconnect tip and refreshes the account
 * on reconnect.
 */
package com.brimeza.maziviewer.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.activity.video.ChannelsLandscapeActivity;
import com.brimeza.maziviewer.activity.video.ChannelsPortraitActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Channel;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.util.ScreenOrientation;
import com.brimeza.maziviewer.widget.ChildVideoView;
import com.brimeza.maziviewer.widget.GroupDeviceView;
import com.brimeza.maziviewer.widget.NetworkStatsView;
import com.brimeza.maziviewer.widget.NoDeviceView;
import com.brimeza.maziviewer.widget.PullExpandableListView;
import com.brimeza.maziviewer.widget.SingleVideoView;
import com.brimeza.maziviewer.widget.StateTipView;

import java.util.List;

public class MainVideoFragment extends BaseFragment {
	final static String TAG = MainVideoFragment.class.getSimpleName();
	/**
	 * Width-to-height ratio of a video cell; row height is the usable width divided by this and by
	 * the column count.
	 */
	final static float DEFAULT_VIDEO_SCALE = 16f / 9f;
	final static int DEVICE_CONNECTION_TIP_DUATION = 2000;
	/**
	 * Request codes that let onActivityResult tell the landscape screen's result from the portrait
	 * screen's.
	 */
	final static int REQUEST_CHANNELS_LANDSCAPE = 30;
	final static int REQUEST_CHANNELS_PORTRAIT = 31;
	ScreenOrientation mScreenOrientation;
	VideoAdapter mVideoAdapter;
	BroadcastReceiver mConnectitityReceiver;
	StateTipView mStateTipView;
	NetworkStatsView mNetworkStats;
	PullExpandableListView mVideoListView;
	NoDeviceView mNoDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		mScreenOrientation = new ScreenOrientation(getActivity());
		// Only the two landscape orientations act here; portrait readings are ignored.
		mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {

			@Override
			public void onScreenOrientation(int screenOrientation) {
				switch (screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					onScreenOrientationLandscape();
					break;
				}
			}
		});
		mConnectitityReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// When connected, the lasting tip is cleared with an empty message and the account
				// is refreshed without a callback. When disconnected, the tip shows the disconnect
				// text until the next broadcast.
				if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
					ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					boolean connected = (info != null && info.isConnected());
					Log.d(TAG, "接收到android.net.conn.CONNECTIVITY_CHANGE广播，connected=" + connected);
					if (connected) {
						mStateTipView.setLongDurationMessage("");
						mAccount.refreshCurrentAccount(null, null);
					} else {
						String text = context.getResources().getString(R.string.network_disconnected);
						mStateTipView.setLongDurationMessage(text);
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		// Inflated without a parent; init then binds every view this fragment keeps in fields.
		View view = inflater.inflate(R.layout.fragment_video, null);
		init(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
		// Undoes the registration made in onResume; Android throws if a receiver is unregistered
		// without having been registered, so the two calls must stay paired.
		getActivity().unregisterReceiver(mConnectitityReceiver);
		mScreenOrientation.disable();
		// Stops every channel and drops the stats callback so nothing keeps streaming or posting
		// to views while paused.
		mVideoAdapter.stopAllVideo();
		mAccount.setNetworkStatsCallback(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(mConnectitityReceiver, filter);
		// A hidden fragment skips this setup; onHiddenChanged(false) does the same work when it is
		// shown again.
		if (isVisible()) {
			mScreenOrientation.enable();
			onUpdateNetworkStats();
			onDeviceChanged();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.v(TAG, "onHiddenChanged=" + hidden);
		if (hidden) {
			// Hiding lets the screen sleep again and stops all video; showing keeps the screen on
			// and reloads stats and devices.
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mScreenOrientation.disable();
			mVideoAdapter.stopAllVideo();
			mAccount.setNetworkStatsCallback(null);
		} else {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mScreenOrientation.enable();
			onUpdateNetworkStats();
			onDeviceChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These defaults make the scroll below run only when one of the two requests returned OK
		// with data. A missing ChannelIndex extra reads as 0.
		String deviceSn = "";
		int channelIndex = -1;
		if (REQUEST_CHANNELS_LANDSCAPE == requestCode && Activity.RESULT_OK == resultCode && null != data) {
			deviceSn = data.getStringExtra("DeviceSn");
			channelIndex = data.getIntExtra("ChannelIndex", 0);
			Log.v(TAG, "接收ChannelsLandscapeActivity的返回参数：deviceSn=" + deviceSn + ", channelIndex=" + channelIndex);
		} else if (REQUEST_CHANNELS_PORTRAIT == requestCode && Activity.RESULT_OK == resultCode && null != data) {
			deviceSn = data.getStringExtra("DeviceSn");
			channelIndex = data.getIntExtra("ChannelIndex", 0);
			Log.v(TAG, "接收ChannelsPortraitActivity的返回参数：deviceSn=" + deviceSn + ", channelIndex=" + channelIndex);
		}

		// A null DeviceSn extra skips the scroll.
		if (null != deviceSn && channelIndex >= 0) {
			// Both lookups fall back to 0, so an unknown serial lands on the first group. Example:
			// in two-column mode, channel index 3 of channels 0..3 is found in row 1.
			int groupPos = mVideoAdapter.getGroupPosition(deviceSn);
			int childPos = mVideoAdapter.getChildPosition(groupPos, channelIndex);
			try {
				long packedPos = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
				int flatPos = mVideoListView.getFlatListPosition(packedPos);
				mVideoListView.smoothScrollToPositionFromTop(flatPos, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After the scroll, a delayed refresh rebinds the visible rows so their video views
			// start again; the delay comes from a resource.
			mVideoListView.postDelayed(new Runnable() {

				@Override
				public void run() {
					mVideoAdapter.notifyDataSetChanged();
				}
			}, getResources().getInteger(R.integer.device_video_delayed_time));
		}

	}

	/**
	 * 屏幕旋转回调方法
	 */
	void onScreenOrientationLandscape() {
		// Nothing happens while the list is hidden for lack of devices, or when the fragment is
		// detached.
		if (View.VISIBLE != mVideoListView.getVisibility() || false == isAdded()) {
			return;
		}

		Intent intent = new Intent(getActivity(), ChannelsLandscapeActivity.class);

		// The first visible row decides the extras. A device header sends only DeviceSn, a video
		// row also sends its first channel's index, and any other position type sends neither.
		int flatPos = mVideoListView.getFirstVisiblePosition();
		long packedPos = mVideoListView.getExpandableListPosition(flatPos);
		int packedType = ExpandableListView.getPackedPositionType(packedPos);
		if (ExpandableListView.PACKED_POSITION_TYPE_GROUP == packedType || ExpandableListView.PACKED_POSITION_TYPE_CHILD == packedType) {
			int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
			Device device = (Device) mVideoAdapter.getGroup(groupPos);
			if (null != device) {
				intent.putExtra("DeviceSn", device.getDeviceSn());
				if (ExpandableListView.PACKED_POSITION_TYPE_CHILD == packedType) {
					int childPos = ExpandableListView.getPackedPositionChild(packedPos);
					Channel[] channels = (Channel[]) mVideoAdapter.getChild(groupPos, childPos);
					if (null != channels && channels.length > 0 && null != channels[0]) {
						intent.putExtra("ChannelIndex", channels[0].getIndex());
					}
				}
			}
		}
		startActivityForResult(intent, REQUEST_CHANNELS_LANDSCAPE);
	}

	/**
	 * 初始化主界面
	 */
	void init(View view) {

		// The tip starts hidden and slides in and out from the top.
		mStateTipView = (StateTipView) view.findViewById(R.id.state_tip_view);
		mStateTipView.setInAnimation(getActivity(), R.anim.slide_in_top);
		mStateTipView.setOutAnimation(getActivity(), R.anim.slide_out_top);
		mStateTipView.setVisibility(View.GONE);

		mNoDevice = (NoDeviceView) view.findViewById(R.id.no_device);
		mNoDevice.mDescription.setText(R.string.no_device);
		mNoDevice.mAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
				startActivity(intent);

			}
		});

		mVideoListView = (PullExpandableListView) view.findViewById(R.id.video_listview);
		mVideoAdapter = new VideoAdapter();
		mVideoListView.setAdapter(mVideoAdapter);
		// Views moving to the scrap heap lose their listeners and their device or channel, so a
		// recycled view no longer reacts to the item it last showed.
		mVideoListView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				if (null != view) {
					if (view instanceof GroupDeviceView) {
						GroupDeviceView groupView = (GroupDeviceView) view;
						groupView.setOnDeviceStateListener(null);
						groupView.setDevice(null);
					} else if (view instanceof ChildVideoView) {
						ChildVideoView childView = (ChildVideoView) view;
						SingleVideoView[] videoViews = childView.getVideoViews();
						for (int i = 0; i < videoViews.length; i++) {
							videoViews[i].setOnSingleVideoListener(null);
							videoViews[i].setChannel(null);
						}
					}

					Log.v(TAG, "回收" + view);
				}
			}
		});
		// Pull-to-refresh reloads the account. The callback is posted to the list's thread before
		// it ends the refresh, passing success when the error is 0, and reloads the devices.
		mVideoListView.setOnRefreshListener(new PullExpandableListView.OnRefreshListener() {

			@Override
			public void onBeginResfresh() {
				mAccount.refreshCurrentAccount(new Account.RefreshCurrentAccountCallback() {

					@Override
					public void onReRefreshCurrentAccount(final int error, Object tag) {
						mVideoListView.post(new Runnable() {

							@Override
							public void run() {
								mVideoListView.endRefresh(0 == error);
								onDeviceChanged();
							}
						});
					}
				}, null);

			}
		});

		mNetworkStats = (NetworkStatsView) view.findViewById(R.id.network_stats);
		// Shows the last known receive speed before any stats callback arrives.
		mNetworkStats.setRxSpeed(mAccount.getNetworkRxSpeed());
	}

	void onUpdateNetworkStats() {
		// Stats are on unless the preference is set to false. Each update is posted to the stats
		// view before it touches the view.
		boolean enableNetworkStats = mReadSP.getBoolean(getResources().getString(R.string.enable_network_stats), true);
		if (enableNetworkStats) {
			mAccount.setNetworkStatsCallback(new Account.NetworkStatsCallback() {

				@Override
				public void onNetworkStats(double txSpeed, final double rxSpeed) {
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
			mAccount.setNetworkStatsCallback(null);
			mNetworkStats.setVisibility(View.GONE);
		}
	}

	/**
	 * 当设备连接状态改变时需要更新界面
	 */
	void onDeviceChanged() {
		// Devices come in descending order. An empty list swaps the list for the no-device view,
		// which also turns landscape rotation into a no-op.
		List<Device> deviceList = mAccount.getDevices(Account.ORDER_BY_DESCENDING);
		mVideoAdapter.setDeviceList(deviceList);
		if (deviceList.isEmpty()) {
			mNoDevice.setVisibility(View.VISIBLE);
			mVideoListView.setVisibility(View.GONE);
		} else {
			mNoDevice.setVisibility(View.GONE);
			mVideoListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any count other than 1 becomes two columns (see setColumnCount).
	 */
	public void setVideoColumn(int count) {
		mVideoAdapter.setColumnCount(count);
	}

	/**
	 * 选择添加设备的回调方法
	 */
	public void onClickTitleRight() {
		Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
		startActivity(intent);
	}

	/**
	 * 选择单画面的回调方法
	 */
	public void onClickTitleCenterLeft() {
		mVideoAdapter.setColumnCount(1);
	}

	/**
	 * 选择两列画面的回调方法
	 */
	public void onClickTitleCenterRight() {
		mVideoAdapter.setColumnCount(2);
	}

	/**
	 * 滚动到开始的回调方法
	 */
	public void onScrollToTop() {
		if (View.VISIBLE == mVideoListView.getVisibility()) {
			try {
				mVideoListView.smoothScrollToPositionFromTop(0, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 适配器，主界面的设备列表和视频列表
	 */
	class VideoAdapter extends BaseExpandableListAdapter {
		/**
		 * The device list may be null; the column count is always 1 or 2.
		 */
		List<Device> mDeviceList = null;
		int mColumnCount = 1;

		/**
		 * 设置VideoAdapter的列表参数和相关参数
		 * 
		 * @param list
		 *            传递进去的列表，可以为null
		 */
		void setDeviceList(List<Device> list) {
			mDeviceList = list;
			// Invalidated rather than changed when there is nothing to show or the fragment is
			// detached, because getGroupCount reports 0 in those cases.
			if (null == mDeviceList || mDeviceList.isEmpty() || false == isAdded()) {
				notifyDataSetInvalidated();
			} else {
				notifyDataSetChanged();
			}
		}

		/**
		 * 设置列数
		 */
		void setColumnCount(int columnCount) {
			if (mColumnCount != columnCount) {
				if (1 == columnCount) {
					mColumnCount = 1;
				} else {
					mColumnCount = 2;
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * 停止设备列表即通道列表所有视频
		 */
		void stopAllVideo() {
			// A null list means nothing was ever bound, so there is nothing to stop.
			if (null != mDeviceList) {
				for (Device device : mDeviceList) {
					device.stopAll();
				}
			} else {
				return;
			}
		}

		/**
		 * Scans the rows of a group for the one whose channel slots include the given index;
		 * returns 0 when none match.
		 */
		int getChildPosition(int groupPosition, int channelIndex) {
			int childrenCount = getChildrenCount(groupPosition);
			for (int childPos = 0; childPos < childrenCount; childPos++) {
				Channel[] channels = (Channel[]) getChild(groupPosition, childPos);
				if (null != channels) {
					for (int i = 0; i < channels.length; i++) {
						if (null != channels[i] && channels[i].getIndex() == channelIndex) {
							return childPos;
						}
					}
				}
			}
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A device with a zero channel shows only that channel in a single row. Otherwise rows
			// = channels / columns + channels % columns; with at most 2 columns this is the
			// rounded-up row count. Example: 5 channels give 3 rows in two columns and 5 rows in
			// one.
			Device device = (Device) getGroup(groupPosition);
			int size = 0;
			if (null == device) {
				size = 0;
			} else if (null == device.getZeroChannel()) {
				int channelCount = device.getAllChannels().size();
				size = (channelCount / mColumnCount) + (channelCount % mColumnCount);
			} else {
				size = 1;
			}
			return size;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Channel[] channels = null;
			Device device = (Device) getGroup(groupPosition);
			// Out-of-range positions and missing devices yield null, which getChildView treats as
			// nothing to bind.
			if (null == device || childPosition < 0 || childPosition >= getChildrenCount(groupPosition)) {
				channels = null;
			} else {
				// Always two slots, and unfilled ones stay null. Example: 5 channels in two
				// columns, row 2 starts at index 4, so slot 0 holds channel 4 and slot 1 is null.
				channels = new Channel[2];
				if (null == device.getZeroChannel()) {
					List<Channel> channelList = device.getAllChannels();
					int index = childPosition * mColumnCount;
					for (int i = 0; i < mColumnCount && index < channelList.size(); i++, index++) {
						channels[i] = channelList.get(index);
					}
				} else {
					channels[0] = device.getZeroChannel();
				}
			}
			return channels;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The column count is mixed into the id, adding 256 for one column and 512 for two, so
			// switching columns gives every row a new id.
			return getGroupId(groupPosition) + (mColumnCount << 8) + childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Reuses the recycled view only when it is a video row; otherwise a new one is built.
			if (null != convertView && convertView instanceof ChildVideoView) {
				ChildVideoView childView = (ChildVideoView) convertView;
				Log.v(TAG, "为[" + groupPosition + "][" + childPosition + "]复用" + childView);
			} else {
				ChildVideoView childView = new ChildVideoView(getActivity());
				convertView = childView;
				Log.v(TAG, "为[" + groupPosition + "][" + childPosition + "]创建" + childView);
			}

			ChildVideoView childView = (ChildVideoView) convertView;
			Channel[] channels = (Channel[]) getChild(groupPosition, childPosition);
			if (null != channels) {
				int columnCount = 1;
				// A lone row that holds one channel (a zero channel or a one-channel device) spans
				// the full width, even in two-column mode.
				if (1 == getChildrenCount(groupPosition) && null == channels[1]) {
					columnCount = 1;
				} else {
					columnCount = mColumnCount;
				}
				// Example: a usable width of 1080 gives a height of 607 in one column and 303 in
				// two. Before layout the width is 0, and the layout params are left as they are.
				int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
				int height = (int) (width / DEFAULT_VIDEO_SCALE / columnCount);
				if (width > 0) {
					final AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
					childView.setLayoutParams(params);
				}
				childView.setColumnCount(columnCount);
				childView.showBottom(isLastChild);
				SingleVideoView[] videoViews = childView.getVideoViews();
				// Binds at most two slots. A null slot still gets setChannel(null) and a start
				// call.
				for (int i = 0; i < videoViews.length && i < channels.length; i++) {
					videoViews[i].setChannel(channels[i]);
					videoViews[i].startVideo(0, 40);
					// Streaming follows the surface: it stops when the surface is destroyed and
					// starts again when it is recreated.
					videoViews[i].setOnSingleVideoListener(new SingleVideoView.OnSingleVideoListener() {

						@Override
						public void onVideoStarted(SingleVideoView view, int width, int height) {
						}

						@Override
						public void onSurfaceDestroyed(SingleVideoView view) {
							view.stopVideo();
						}

						@Override
						public void onSurfaceCreated(SingleVideoView view) {
							view.startVideo(0, 40);
						}
					});
				}
				// Long press and double tap both open the portrait screen for the touched cell's
				// channel and its device.
				childView.setOnGestureListener(new ChildVideoView.OnChildGestureListener() {

					@Override
					public void onLongPress(ChildVideoView v, SingleVideoView s) {
						Channel channel = s.getChannel();
						Device device = null;
						if (null != channel) {
							device = channel.getParentDevice();
						}
						onStartPortrait(device, channel);
					}

					@Override
					public void onDoubleTap(ChildVideoView v, SingleVideoView s) {
						Channel channel = s.getChannel();
						Device device = null;
						if (null != channel) {
							device = channel.getParentDevice();
						}
						onStartPortrait(device, channel);
					}
				});
			}
			return convertView;
		}

		/**
		 * Does nothing without a device; the channel index is sent only when a channel is given.
		 */
		void onStartPortrait(Device device, Channel channel) {
			if (null != device) {
				Intent intent = new Intent(getActivity(), ChannelsPortraitActivity.class);
				intent.putExtra("DeviceSn", device.getDeviceSn());
				if (null != channel) {
					intent.putExtra("ChannelIndex", channel.getIndex());
				}
				startActivityForResult(intent, REQUEST_CHANNELS_PORTRAIT);
			}
		}

		@Override
		public int getGroupCount() {
			// Reports no groups while detached, so no rows are created for a fragment without an
			// activity.
			return (null == mDeviceList || false == isAdded()) ? 0 : mDeviceList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return (null == mDeviceList || groupPosition < 0 || groupPosition >= getGroupCount()) ? null : mDeviceList.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			Device device = (Device) getGroup(groupPosition);
			// The device hash goes in the high 32 bits and the position is shifted 16 bits.
			// Example: hash 7 at position 2 gives (7 << 32) + 131072.
			return (null == device) ? 0l : ((long) device.hashCode() << 32) + (groupPosition << 16);
		}

		/**
		 * Matches serials ignoring case, against the first group found; falls back to 0 like
		 * getChildPosition.
		 */
		int getGroupPosition(String deviceSn) {
			for (int groupPos = 0; groupPos < mVideoAdapter.getGroupCount(); groupPos++) {
				Device device = (Device) mVideoAdapter.getGroup(groupPos);
				if (null != device && device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
					return groupPos;
				}
			}
			return 0;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
			GroupDeviceView groupView = null;
			if (null == convertView || false == (convertView instanceof GroupDeviceView)) {
				groupView = new GroupDeviceView(getActivity());
				convertView = groupView;
				Log.d(TAG, "为[" + groupPosition + "]创建" + groupView);
			} else {
				groupView = (GroupDeviceView) convertView;
				Log.d(TAG, "为[" + groupPosition + "]复用" + groupView);
			}

			// A click listener makes the header clickable, so taps are taken by the header itself.
			groupView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			final Device device = (Device) getGroup(groupPosition);
			if (null != device) {
				groupView.setDevice(device);
				// The tag holds the last connection state seen by this view, starting at the
				// device's state when bound, so the listener can tell a drop from a repeated 0.
				groupView.setTag(device.getConnectionState());
				// Connected devices are expanded automatically when their header is bound.
				if (Device.DEVICE_STATE_CONNECTED == device.getConnectionState() && false == isExpanded) {
					mVideoListView.expandGroup(groupPosition);
				}
				// A drop refreshes the list only if this view last saw the device connected;
				// repeated disconnect events do nothing. A connect expands a collapsed group or
				// else refreshes the list, so its rows bind again.
				groupView.setOnDeviceStateListener(new GroupDeviceView.OnDeviceStateListener() {

					@Override
					public void onDeviceStateChanged(GroupDeviceView groupDeviceView, Device d, int state) {
						switch (state) {
						case Device.DEVICE_STATE_DISCONNECTED:
							int lastState = (Integer) groupDeviceView.getTag();
							if (Device.DEVICE_STATE_CONNECTED == lastState) {
								notifyDataSetChanged();
							}
							groupDeviceView.setTag(Device.DEVICE_STATE_DISCONNECTED);
							break;
						case Device.DEVICE_STATE_CONNECTED:
							if (false == mVideoListView.isGroupExpanded(groupPosition)) {
								mVideoListView.expandGroup(groupPosition);
							} else {
								notifyDataSetChanged();
							}
							groupDeviceView.setTag(Device.DEVICE_STATE_CONNECTED);
							break;
						}
					}
				});
				// Gestures on a header open the portrait screen for the device with no channel
				// preselected.
				groupView.setOnGestureListener(new GroupDeviceView.OnGroupGestureListener() {

					@Override
					public void onLongPress(GroupDeviceView v) {
						onStartPortrait(v.getDevice(), null);
					}

					@Override
					public void onDoubleTap(GroupDeviceView v) {
						onStartPortrait(v.getDevice(), null);
					}
				});
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are built from the device hash and positions in getGroupId and getChildId.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Video rows take gestures through their own listener rather than list selection.
			return false;
		}

	}
}
