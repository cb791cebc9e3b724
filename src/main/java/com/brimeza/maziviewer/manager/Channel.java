package com.brimeza.maziviewer.manager;

import android.graphics.Bitmap;
import android.view.Surface;

import com.belsalin.netsdk.NetParamDef;
import com.belsalin.netsdk.RecordFileParam;
import com.brimeza.maziviewer.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 设备通道：管理一个通道的预览和回放
 * <p>Start and stop requests are queued on the chosen engine and run by the device timer on the
 * thread pool (see Device.OnDeviceTimer); results arrive through {@link StartVideoCallback} off
 * the UI thread.</p>
 * @see Preview
 * @see Playback
 * @see ZeroChannel
 */
public class Channel {
	static final String TAG = Channel.class.getSimpleName();

	/**
	 * 开启视频的回调</p>
	 * error: -215 the request was accepted, -216 the first data arrived, 0 decoding started with
	 * the picture size (may repeat); -5 no surface, -7 bad video type or time, -101 the device is
	 * offline, -213 playback is already open, -2 not supported.
	 */
	public interface StartVideoCallback {
		public void onStartVideo(int error, int width, int height, Object tag);
	}

	/**
	 * 修改通道名称的回调
	 */
	public interface setNameCallback {
		public void onSetName(int error, Object tag);
	}

	/** 所属设备 */
	final Device mParentDevice;
	/** 通道索引，零通道为设备的通道数 */
	final int mIndex;
	/** 通道名称 */
	String mChannelName = "";

	/** 预览 */
	final Preview mPreview;
	/** 回放 */
	final Playback mPlayback;
	/** 最后一次startVideo选择的视频对象，stopVideo后为null */
	volatile BaseVideo mActiveVideo = null;

	Channel(Device device, int index) {
		// Preview's constructor reads the device and the index, so they are set first.
		mParentDevice = device;
		mIndex = index;
		mPreview = new Preview(this);
		mPlayback = new Playback(this);
	}

	/**
	 * 获取所属设备
	 */
	public Device getParentDevice() {
		return mParentDevice;
	}

	/**
	 * 获取通道索引（零起始）
	 */
	public int getIndex() {
		return mIndex;
	}

	/**
	 * 是否为零通道
	 */
	public boolean isZeroChannel() {
		return false;
	}

	/**
	 * 零通道是否支持子码流
	 */
	public boolean isSupportZeroChannelSubStream() {
		return false;
	}

// ====================================  视频控制  ==================================================

	/**
	 * 开启视频，在设备的定时器中异步执行
	 * @param viewport 显示视频的窗口
	 * @param playbackTime 回放开始时间（毫秒）；小于等于0为实时预览
	 * @param videoType 预览码流：10主码流，20高清子码流，30一般子码流，40最低子码流
	 * @param callback 回调函数
	 * @param tag 用户参数
	 */
	public void startVideo(Surface viewport, long playbackTime, int videoType,
			StartVideoCallback callback, Object tag) {
		BaseVideo video;
		BaseVideo otherVideo;
		if (playbackTime <= 0) {
			video = mPreview;
			otherVideo = mPlayback;
		} else {
			video = mPlayback;
			otherVideo = mPreview;
		}

		// Only one engine per channel stays open, so the other one is told to stop. The two queues
		// are separate, and dispatchVideo runs the preview queue first.
		otherVideo.postStopVideo();
		video.postStartVideo(viewport, playbackTime, videoType, callback, tag);
		// This is set before the queued start runs, so state queries read the new engine while its
		// mState may still be 0.
		mActiveVideo = video;
	}

	/**
	 * 关闭视频，在设备的定时器中异步执行；子码流预览会先放入回收器
	 */
	public void stopVideo() {
		// This is cleared first, so queries report no video as soon as stopVideo returns.
		mActiveVideo = null;
		mPreview.postStopVideo();
		mPlayback.postStopVideo();
	}

	/**
	 * 是否正在预览
	 */
	public boolean isVideoPreviewing() {
		// This is false right after startVideo until the engine sets mState, and again after
		// stopVideo.
		return mActiveVideo == mPreview && 0 != mPreview.mState;
	}

	/**
	 * 是否正在回放
	 */
	public boolean isVideoPlaybacking() {
		return mActiveVideo == mPlayback && 0 != mPlayback.mState;
	}

	/**
	 * 获取当前视频的状态：1已请求，2已打开，4正在播放；没有视频时为0
	 */
	public int getVideoState() {
		BaseVideo video = mActiveVideo;
		return (null == video) ? 0 : video.mState;
	}

	/**
	 * 暂停当前视频
	 */
	public boolean pauseVideo() {
		BaseVideo video = mActiveVideo;
		// The volatile field is read once, so a concurrent stopVideo between the check and the
		// call cannot cause a NullPointerException.
		return (null != video) && video.pauseVideo();
	}

	/**
	 * 抓拍当前视频的图像
	 * @return JPEG数据，失败时为null
	 */
	public byte[] snapshot() {
		BaseVideo video = mActiveVideo;
		return (null == video) ? null : video.snapshot();
	}

	/**
	 * 获取当前视频图像的时间（毫秒），没有图像时为0
	 */
	public long getVideoTimestamp() {
		BaseVideo video = mActiveVideo;
		return (null == video) ? 0 : video.getVideoTimestamp();
	}

	/**
	 * 设置声音开关
	 */
	public void setSound(boolean on) {
		mPreview.setSound(on);
		mPlayback.setSound(on);
	}

	/**
	 * 获取坐标点所在的通道索引（坐标为0~1的比例）
	 */
	public int hitTest(float xPercent, float yPercent) {
		// A plain channel fills the whole view, so every point maps to its own index.
		return getIndex();
	}

	/**
	 * 获取缓存的最后一幅预览图像
	 */
	public Bitmap getPreviewLastPicture(int maxWidth, int maxHeight) {
		return mPreview.getLastPicture(maxWidth, maxHeight);
	}

// ====================================  录像查询  ==================================================

	/**
	 * 查询从beginTime到当天23:59:59的录像文件，同步执行（不要在UI线程中调用）
	 * @param beginTime 开始时间（毫秒）
	 * @return 录像文件列表，失败时为null
	 */
	public List<RecordFileInfo> queryRecordFiles(long beginTime) {
		Device device = getParentDevice();
		// An offline device returns null, the same as a failed query.
		if (!device.isOnline()) {
			return null;
		}

		Calendar startTime = Calendar.getInstance();
		startTime.setTimeInMillis(beginTime);

		List<RecordFileParam> fileList = null;
		// Any other network type leaves fileList null, so null is returned.
		switch (device.mDeviceParam.networkType) {
		case DeviceParam.NETWORK_LAN:
		case DeviceParam.NETWORK_VVEYE:
		case DeviceParam.NETWORK_DOMAIN:
			fileList = device.mHbNet.findRecordFile(mIndex, -1, startTime);
			break;
		case DeviceParam.NETWORK_SMS:
			fileList = device.mSmsNet.findRecordFile(mIndex, RecordFileInfo.RECORD_FILE_ALL, startTime);
			break;
		}

		if (null == fileList) {
			return null;
		}

		List<RecordFileInfo> recordList = new ArrayList<RecordFileInfo>(fileList.size());
		for (RecordFileParam param : fileList) {
			RecordFileInfo info = new RecordFileInfo();
			info.startTime = param.getStartTime();
			info.stopTime = param.getStopTime();
			// Types outside the four listed become RECORD_FILE_UNKNOWN, so callers see only known
			// constants.
			switch (param.getFileType()) {
			case RecordFileInfo.RECORD_FILE_MANUAL:
			case RecordFileInfo.RECORD_FILE_TIME:
			case RecordFileInfo.RECORD_FILE_MOTION:
			case RecordFileInfo.RECORD_FILE_ALARM:
				info.fileType = param.getFileType();
				break;
			default:
				info.fileType = RecordFileInfo.RECORD_FILE_UNKNOWN;
				break;
			}
			info.fileSize = param.getFileSize();
			recordList.add(info);
		}

		Log.v(TAG, "查询设备" + device.getDeviceSn() + "的第" + mIndex + "通道录像" + recordList.size() + "个");
		return recordList;
	}

// ====================================  通道名称  ==================================================

	/**
	 * 修改通道的名称，在后台线程中异步执行
	 */
	public void setName(final String name, final setNameCallback callback, final Object tag) {
		try {
			// If the pool rejects the task, the exception is caught and the callback is never
			// called.
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					performSetName(name, callback, tag);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized, so renames of one channel run one at a time and each compares against the name
	 * the previous one stored.
	 */
	synchronized void performSetName(String name, setNameCallback callback, Object tag) {
		int error;
		Device device = getParentDevice();
		if (null == name) {
			error = -5;                                         // 无效的参数
		} else if (name.isEmpty()) {
			error = -7;                                         // 待操作的对象为空
		} else if (!device.isOnline()) {
			error = -101;                                       // 设备离线
		} else if (name.equals(mChannelName)) {
			error = 0;                                          // 没有变化
		} else {
			switch (device.mDeviceParam.networkType) {
			case DeviceParam.NETWORK_LAN:
			case DeviceParam.NETWORK_VVEYE:
			case DeviceParam.NETWORK_DOMAIN:
				if (device.mHbNet.setChannelName(mIndex, name)) {
					device.mHbNet.refreshFlash();
					// The cached name changes only after the device accepted the new one.
					mChannelName = name;
					error = 0;
				} else {
					error = -1;
				}
				break;
			// Stream-media server links cannot rename channels, so they report -2.
			default:
				error = -2;                                     // 未实现的功能
				break;
			}
		}

		// The callback runs on a pool thread, not the UI thread.
		if (null != callback) {
			callback.onSetName(error, tag);
		}
	}

// ====================================  云台控制  ==================================================

	/**
	 * 是否可以开始云台控制：设备在线且不是零通道
	 */
	public boolean startPtzControl() {
		return getParentDevice().isOnline() && !isZeroChannel();
	}

	/**
	 * 发送云台控制命令，在后台线程中异步执行
	 */
	public void controlPtz(NetParamDef.PTZAction action) {
		mPreview.controlPtz(action);
	}

// ====================================  设备使用  ==================================================

	void onTrimMemory(int level) {
		mPreview.onTrimMemory(level);
	}

	/**
	 * Stops preview and playback synchronously, for the device logout: pending commands are
	 * dropped, the preview is taken out of the recycler and both streams are closed, so mState is
	 * 0 before the network session goes away.
	 */
	void stopAll() {
		mActiveVideo = null;
		// Pending commands are dropped before stopping, so a queued start cannot reopen a stream
		// after logout.
		mPreview.clearVideoCommand();
		mPlayback.clearVideoCommand();

		// The preview is taken out of the shared recycler before closing, so nothing there still
		// refers to this channel's preview.
		Preview.smPreviewRecycler.remove(mPreview);
		// This runs on the caller's thread, not through the command queue.
		mPreview.performStopVideo();
		mPlayback.performStopVideo();
	}

	void onDestroy() {
		mPreview.onDestroy();
		mPlayback.onDestroy();
	}

	boolean hasVideoCommand() {
		return mPreview.hasVideoCommand() || mPlayback.hasVideoCommand();
	}

	void dispatchVideo() {
		mPreview.dispatchVideo();
		mPlayback.dispatchVideo();
	}

	void restoreDefaultVideoParam() {
		mPreview.restoreDefaultVideoParam();
	}
}
