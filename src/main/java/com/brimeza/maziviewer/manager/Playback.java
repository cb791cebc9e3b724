/*
 * Plays back a device's recordings on one channel of a parent Channel. dispatchVideo drains the
 * queued start and stop commands. performStartVideo checks its inputs and asks the device's
 * network layer for a stream that runs from the chosen time to the end of that day.
 * PlaybackCallback then opens the player on the first packet and feeds it every frame. The
 * player's buffer listeners set mRequestData, and a one-second timer takes that count and asks the
 * device for that many blocks. mState holds three flags: 1 means requested, 2 means stream opened,
 * 4 means playing.
 */
package com.brimeza.maziviewer.manager;

import android.view.Surface;

import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.playsdk.PlaySDK;
import com.brimeza.maziviewer.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

/**
 * 回放通道类</p>
 * 管理设备录像回放
 * @see Channel
 * @see BaseVideo
 */
class Playback extends BaseVideo
{
	static final String TAG = Playback.class.getSimpleName();
	static final int REQUEST_NO_DATA = 0;
	static final int REQUEST_SMALL_DATA = 10;
	static final int REQUEST_LARGE_DATA = 20;
	static final int REQUEST_DATA_PERIOD = 1000;
	/**
	 * tryLock rather than lock, so a second caller returns at once and leaves the queue to the
	 * thread already draining it.
	 */
	final ReentrantLock mLockDispatchVideo = new ReentrantLock(); ///< 同一时刻只能有一个dispatch video线程
	final WeakReference <Channel> mParentChannel; ///< 所属通道
	/**
	 * Set by the buffer listeners, pauseVideo and performStopVideo, and taken by the timer thread;
	 * it is volatile so each thread sees the latest count.
	 */
	volatile int mRequestData = REQUEST_NO_DATA; ///< 请求的网络数据块数
	/**
	 * newUpdater needs a volatile int field with exactly this name, so renaming mRequestData or
	 * making it non-volatile fails when the class loads.
	 */
	static final AtomicIntegerFieldUpdater<Playback> REQUEST_DATA = AtomicIntegerFieldUpdater.newUpdater(Playback.class, "mRequestData"); ///< 取走请求数并清零
	ScheduledFuture<?> mRequestFuture = null; ///< 请求网络数据的定时任务
	Channel.StartVideoCallback mStartVideoCallback = null; ///< 启动视频回调;
	/**
	 * Held weakly, so a callback may receive null once the caller drops its tag.
	 */
	WeakReference <Object> mTag = new WeakReference<Object>(null); ///< 启动视频回调的参数用此对象存储

	/**
	 * 构造函数</p>
	 * @param parentChannel 父通道对象
	 */
	Playback(Channel parentChannel)
	{
		Assert.assertNotNull(parentChannel);
		mParentChannel = new WeakReference<Channel>(parentChannel);
	}

	void onDestroy()
	{

	}

	/**
	 * 依次执行客户端下发的命令
	 */
	@Override
	void dispatchVideo()
	{
		// 同一时刻只能有一个dispatch video线程在运行
		if (!mLockDispatchVideo.tryLock())
			return;

		// Only the last command in the queue is acted on in full; earlier starts are dropped and
		// earlier stops still run. For a queue of START, STOP, START, the stop runs and then the
		// final start.
		try
		{
			boolean exitFlag = false;
			while (!exitFlag)
			{
				VideoCommand cmd = mCommandQueue.poll();
				if (null == cmd)
					break; // while
				else
				{
					if (mCommandQueue.isEmpty()) // 判断为最后一条命令
					{
						exitFlag = true; // 下次循环就跳出了
						// 最后一条命令都要做处理
						switch (cmd.cmdType)
						{
						case START_VIDEO:
							performStartVideo(cmd.viewport, cmd.startTime, cmd.callback, cmd.tag);
							break;
						case STOP_VIDEO:
							performStopVideo();
							break;
						}
					}
					else // 不是最后一条命令
					{
						// 非最后一条命令只执行关闭视频
						switch (cmd.cmdType)
						{
						case START_VIDEO: // do nothing
							break;
						case STOP_VIDEO:
							performStopVideo();
							break;
						}
					}

					// Release only after its fields have been read; cmd is not used again.
					VideoCommand.release(cmd);
				}
			}
		}
		finally
		{
			mLockDispatchVideo.unlock();
		}
	}

	/**
	 * 开启回放的具体执行函数</p>
	 * 在dispatchVideo函数中调用
	 * @param videoViewport 指定显示视频的控件
	 * @param timeFrom 回放开始时间
	 * @param callback 回调函数
	 * @param tag 用户添加的参数
	 * @see #dispatchVideo()
	 */
	synchronized void performStartVideo(Surface videoViewport, long timeFrom, Channel.StartVideoCallback callback, Object tag)
	{
		// Each rejection reports its own code (-5, -7, -101, -213) through the callback and leaves
		// mState unchanged.
		if (videoViewport == null)
		{
			if (callback != null)
				callback.onStartVideo(-5, 0, 0, tag); // 显示控件为空
			return;
		}

		if (0 == timeFrom)
		{
			if (callback != null)
				callback.onStartVideo(-7, 0, 0, tag); // 回放时间为空
			return;
		}

		// mParentChannel is assumed to be alive here; get() returning null would throw on the next
		// line.
		Channel channel = mParentChannel.get();
		Device device = channel.getParentDevice();
		if (!device.isOnline())
		{
			if (callback != null)
				callback.onStartVideo(-101, 0, 0, tag); // 设备不在线
			return;
		}
		else if (mState != 0) // 判断当前是否可以开启
		{
			if (callback != null)
				callback.onStartVideo(-213, 0, 0, tag); // 视频已开启
			return;
		}

		// Viewport, callback and tag are stored before the request, so they stay replaced even
		// when the request then fails.
		mViewport = videoViewport;
		mStartVideoCallback = callback;
		mTag = new WeakReference<Object>(tag);
		int error;

		// 启动网络请求,参数:视频开始/关闭时间
		Calendar startTime = Calendar.getInstance();
		startTime.setTimeInMillis(timeFrom);

		// The stop time is the same calendar day at 23:59:59 in the default time zone; a start at
		// 08:30 plays until 23:59:59 that day.
		Calendar stopTime = Calendar.getInstance();
		stopTime.setTimeInMillis(timeFrom);
		stopTime.set(Calendar.HOUR_OF_DAY, 23);
		stopTime.set(Calendar.MINUTE, 59);
		stopTime.set(Calendar.SECOND, 59);

		switch (device.mDeviceParam.networkType)
		{
		case DeviceParam.NETWORK_LAN:
		case DeviceParam.NETWORK_VVEYE:
		case DeviceParam.NETWORK_DOMAIN:
		{
			int nError = device.mHbNet.startPlayback(channel.getIndex(), startTime, stopTime, new PlaybackCallback());

			error = UniformError.mapNetsdkError(nError);
			if (error == 0)
			{
				// Twenty blocks are asked for at once to fill the buffer before playback; the
				// timer is only created if none is running.
				device.mHbNet.getPlaybackData(channel.getIndex(), REQUEST_LARGE_DATA); // 先请求20块数据进入缓存,然后再播放
				if (mRequestFuture == null)
					mRequestFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnRequestDataTimer(), REQUEST_DATA_PERIOD, REQUEST_DATA_PERIOD, TimeUnit.MILLISECONDS);
			}

		}
		break;
		// The SMS path starts no data timer and sends no initial data request.
		case DeviceParam.NETWORK_SMS:
			error = UniformError.mapNetsdkError(device.mSmsNet.startPlayback(channel.getIndex(), startTime, stopTime, new PlaybackCallback()));
			break;
		default:
			error = -2; // 不支持的网络类型
			break;
		}

		// On success the error becomes -215, so the callback hears -215 when the request is under
		// way, -216 when the stream opens, and 0 with the picture size once video plays.
		if (error == 0) // 请求成功了
		{
			mState |= 1; // 已请求
			error = -215;
		}

		if ((error != 0) && (callback != null)) // 已经失败的处理上报
			callback.onStartVideo(error, 0, 0, tag);
	}

	/**
	 * 停止回放</p>
	 */
	synchronized void performStopVideo()
	{
		// Nothing was started, so there is no timer, request or stream to tear down.
		if (mState == 0)
			return;

		// The count is cleared and the timer cancelled before the network stop, so no further
		// block requests follow; cancel(false) lets a run already in progress finish.
		mRequestData = REQUEST_NO_DATA;
		if (mRequestFuture != null)
		{
			mRequestFuture.cancel(false);
			mRequestFuture = null;
		}

		Channel channel = mParentChannel.get();
		Device device = channel.getParentDevice();
		switch (device.mDeviceParam.networkType)
		{
		case DeviceParam.NETWORK_LAN:
		case DeviceParam.NETWORK_VVEYE:
		case DeviceParam.NETWORK_DOMAIN:
			device.mHbNet.stopPlayback(channel.getIndex());
			break;
		case DeviceParam.NETWORK_SMS:
			device.mSmsNet.stopPlayback(channel.getIndex());
			break;
		}

		// The stream is closed before mState is reset; the next data packet is then ignored
		// because flag 1 is clear.
		mPlayer.closeStream();

		// 修改视频状态
		mState = 0;

		Log.v(TAG, "关闭设备" + device.getDeviceSn() + "的第" + channel.getIndex() + "通道回放");

	}

	/**
	 * 暂停回放</p>
	 * 如果没有开始播放则没有效果
	 * @return true 暂停成功 false 暂停失败
	 */
	@Override
	boolean pauseVideo()
	{
		boolean ok = false;
		// Only acts while flag 4 is set. The pending request count is cleared even when the player
		// refuses to pause.
		if ((mState & 4) != 0) // 正在播放
		{
			ok = mPlayer.pause();
			if (ok)
			{
				mState &= ~4;
				Channel channel = mParentChannel.get();
				Device device = channel.getParentDevice();
				Log.v(TAG, "设备" + device.getDeviceSn() + "的第" + channel.getIndex() + "通道回放暂停播放");
			}

			// 暂停就不需要请求数据了
			mRequestData = REQUEST_NO_DATA;
		}

		return ok;
	}

	/**
	 * 恢复回放</p>
	 * 重新添加显示窗口后再播放
	 * @return true 恢复成功 false 恢复失败
	 */
	@Override
	boolean restartVideo()
	{
		// The old viewport is swapped for a new registration of mViewport before play; mState is
		// not changed here.
		mPlayer.removeViewport(mViewportId);
		mViewportId = mPlayer.addViewport(mViewport);

		boolean ok = mPlayer.play();
		if (ok)
		{
			Channel channel = mParentChannel.get();
			Device device = channel.getParentDevice();
			Log.v(TAG, "设备" + device.getDeviceSn() + "的第" + channel.getIndex() + "通道回放恢复播放");
		}

		return ok;
	}

	/**
	 * 定时请求网络数据
	 * @see #REQUEST_DATA_PERIOD
	 */
	class OnRequestDataTimer implements Runnable
	{
		/**
		 * Runs on the shared timer pool every REQUEST_DATA_PERIOD milliseconds, starting one
		 * period after scheduling; it does nothing for SMS devices.
		 */
		@Override
		public void run()
		{
			Channel channel = mParentChannel.get();
			Device device = channel.getParentDevice();
			switch (device.mDeviceParam.networkType)
			{
			case DeviceParam.NETWORK_LAN:
			case DeviceParam.NETWORK_VVEYE:
			case DeviceParam.NETWORK_DOMAIN:
				// The count is taken and reset in one step before it is sent, so a buffer listener
				// that raises it meanwhile is heard on the next run.
				if (device.isOnline() && mRequestData > REQUEST_NO_DATA) // 当请求数据有效的时候才家去请求
				{
					int requestData = REQUEST_DATA.getAndSet(Playback.this, REQUEST_NO_DATA);
					device.mHbNet.getPlaybackData(channel.getIndex(), requestData); // 每次请求都从这里获取的数值
					Log.v(TAG, "请求" + requestData + "块数据");
				}
				break;
			}
		}
	}

	/// 网络回调声明类
	class PlaybackCallback implements BaseNetControl.NetDataCallback
	{
		@Override
		public void onNetData(DataType dataType, byte[] data, int nOffset, int nValidLength, long time)
		{
			// Data arriving before a start or after a stop is dropped.
			if ((mState & 1) != 0) // 已请求
			{
				if (!mPlayer.isOpenStream()) // Stream 不存在
				{
					// The stream is opened from the first packet; if that fails, the packet is
					// still fed in below and the next packet tries again.
					if (mPlayer.openStream(data, nOffset, nValidLength)) // 尝试开启Stream
					{
						mViewportId = mPlayer.addViewport(mViewport); // 添加第一个视频窗口
						mPlayer.setOnPictureSizeChangedListener(new PictureSizeChanged()); // 监听图像尺寸变化
						mPlayer.setOnBufferStateListener(new BufferState()); // 监听状态变化
						mPlayer.setBufferMode(PlaySDK.PLAY_BUFFER_MODE_FLUENCY);
						// Fluency mode with this maximum is set before play() so the buffer
						// listeners are in place when buffering starts.
						mPlayer.setBufferCountMax(10 * 1000); // 缓存 10秒钟
						setSound(mEnableSound);// 恢复上一次的音频设置
						mPlayer.play();
						mState |= 2; // 标志已经开启
						// 等待onPicturesizechage 消息上报后，在抛出开始播放消息
						Object tag = mTag.get();
						Channel.StartVideoCallback startVideoCallback = mStartVideoCallback;
						if (null != startVideoCallback)
							startVideoCallback.onStartVideo(-216, 0, 0, tag);
					}
				}

				// Any data type not listed is passed with frame type 0.
				int frameType = 0;
				switch (dataType)
				{
				case DATA_TYPE_IFRAME:
					frameType = PlaySDK.PLAY_FRAME_VIDEO_I;
					break;
				case DATA_TYPE_PFRAME:
					frameType = PlaySDK.PLAY_FRAME_VIDEO_P;
					break;
				case DATA_TYPE_AUDIO:
					frameType = PlaySDK.PLAY_FRAME_AUDIO;
					break;
				}

				mPlayer.inputData(data, nOffset, nValidLength, frameType, time);
			}
		}

		@Override
		public void onDisconnected()
		{


		}

		///缓存状态变化监听类
		class BufferState implements PlaySDK.OnBufferStateListener
		{
			@Override
			public void onBufferStateChanged(int oldState, int newState)
			{
				// Only a real state change adjusts the count; states other than these two leave it
				// as it is.
				if (newState != oldState)
				{
					switch (newState)
					{
					case PlaySDK.PLAY_BUFFER_STATE_BUFFERING: // 缓存空
						mRequestData = REQUEST_LARGE_DATA;
						break;
					case PlaySDK.PLAY_BUFFER_STATE_MORE:
						mRequestData = REQUEST_NO_DATA;
						break;
					}
				}
			}

			@Override
			public void onBufferStateAlmostChange(boolean almostEmpty)
			{
				// Ignored until the player reports playing. Almost empty raises the count to at
				// least 10 without lowering a pending 20; a count of 0 becomes 10, and a count of
				// 20 stays 20. Leaving almost empty clears it.
				if (PlaySDK.PLAY_STATE_PLAYING == mPlayer.getPlayState()) // 开始播放了，才去看当前缓存的状态要做处理
					if (almostEmpty) // 缓存数据接近空了
					{
						if (mRequestData < REQUEST_SMALL_DATA)
							mRequestData = REQUEST_SMALL_DATA;
					}
					else mRequestData = REQUEST_NO_DATA;
			}
		}

		///监听图像尺寸变化，解决抛开始播放的时机,用此通知来抛开始播放的消息
		class PictureSizeChanged implements PlaySDK.OnPictureSizeChangedListener
		{
			@Override
			public void onPictureSizeChanged(int nWidth, int nHeight)
			{
				// Flag 4 is set only once flags 1 and 2 are both set, meaning start was requested
				// and the stream opened.
				if ((mState & 1) != 0) // 第一次收到数据
					if ((mState & 2) != 0)
						if ((mState & 4) == 0) // 视频尚未开始播放
						{
							mState |= 4;
							Channel channel = mParentChannel.get();
							Device device = channel.getParentDevice();
							Log.v(TAG, "开启设备" + device.getDeviceSn() + "的第" + channel.getIndex() + "通道回放" + nWidth + "*" + nHeight);
						}

				Object tag = mTag.get();
				Channel.StartVideoCallback callback = mStartVideoCallback;
				// Each later size change while playing reports 0 again with the new width and
				// height.
				if ((mState & 4) != 0)
					if (null != callback)
						callback.onStartVideo(0, nWidth, nHeight, tag);
			}
		}
	}
}
