/*
 * Runs one channel's live preview. dispatchVideo collapses queued start and stop commands. A start
 * picks a stream type and opens a network preview, and its data callback feeds the player. A stop
 * either parks the preview in the shared recycler or closes it. mState bits record progress: 1
 * once the network preview starts, 2 once the first packet opens the player stream, and 4 once the
 * player reports a picture size; the start callback hears -215, then -216, then 0 with the size as
 * these stages pass. Parameter changes and PTZ run on Account's thread pool and synchronize on
 * this object.
 */
package com.brimeza.maziviewer.manager;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Surface;

import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.netsdk.NetParamDef;
import com.belsalin.playsdk.PlaySDK;
import com.brimeza.maziviewer.util.Log;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

class Preview extends BaseVideo{
	
	static final String TAG = Preview.class.getSimpleName();
	
	/** 重置播放缓冲时保留的数量 */
  	static final int MIN_RESERVED_COUNT = 200;
	/** 缓存预览图像的最小间隔（纳秒单位） */
	static final long MIN_LAST_PICTURE_DURATION = 3000 * 1000000L;
	
	/* Picture Decoder */
	static final int MIN_SAMPLE_SIZE = 1;
	/**
	 * Upper bound of the doubling search in getLastPicture, which tries 1, 2, 4 and so on up to
	 * 128, eight values in all.
	 */
	static final int MAX_SAMPLE_SIZE = 128;
	
	/** 回收器 */
	static final PreviewRecycler smPreviewRecycler = new PreviewRecycler();
	
	/**
	 * Held weakly so the preview does not keep its channel alive; device and index lookups all go
	 * through it.
	 */
	final WeakReference<Channel> mParentChannel;
	
	/**
	 * Cache key built from the device serial and the two-digit channel index, so channel 3 gives a
	 * key ending in "_03".
	 */
	final String mPictureKey;
	/**
	 * Taken with tryLock, so only one thread drains the command queue at a time and any other
	 * caller returns at once.
	 */
	final ReentrantLock mLockDispatchVideo = new ReentrantLock();
	
	/**
	 * 0 until the first start, then one of 10, 20, 30 or 40 as accepted by performStartVideo.
	 */
	int mVideoType = 0;
	/** 初始化的视频帧率 */
	int mInitVideoFrameRate = -1;
	Channel.StartVideoCallback mStartVideoCallback = null;
	WeakReference<Object> mTag = new WeakReference<>(null);
	/**
	 * nanoTime of the last cached snapshot; it is reset to 0 whenever the cached picture is
	 * removed.
	 */
	long mLastPictureTimestamp = 0;
	
	/**
	 * Fails the assertion on a null parent; the key is fixed here, so it follows the serial and
	 * index the channel has at construction.
	 */
	Preview(Channel parent) {
		Assert.assertNotNull(parent);
		this.mParentChannel = new WeakReference<>(parent);
		Device device = parent.getParentDevice();
		this.mPictureKey = String.format(Locale.US, "pic_%s_%02d",
				device.mDeviceParam.deviceSn, parent.getIndex());
	}
	
	/**
	 * Restoring defaults only queues an asynchronous parameter change; the recycler entry and
	 * cached picture are dropped right away.
	 */
	void onDestroy() {
		//	恢复所有的默认视频参数
		restoreDefaultVideoParam();

		//	释放所有的缓存
		smPreviewRecycler.remove(this);
		Account.getInstance().mPictureCache.remove(this.mPictureKey);
		this.mLastPictureTimestamp = 0;
	}
	
	/**
	 * Only the listed levels drop the cached picture; any other level, such as UI hidden, keeps
	 * it.
	 */
	void onTrimMemory(int level) {
		//	降低内存消耗
		switch(level) {
   		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
		case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
		case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
   			//	释放缓存的图片
   			Account.getInstance().mPictureCache.remove(this.mPictureKey);
   			this.mLastPictureTimestamp = 0;
   			break;
		}
	}
	
	@Override
	void dispatchVideo() {
		// Every command but the last is reduced to its stop effect. For a queue of START, STOP,
		// START, the first START is skipped, the STOP runs onRecyclePreview, and the final START
		// runs onRecoverPreview.
		if(this.mLockDispatchVideo.tryLock()) {
			boolean bLoop = true;
			try {
				while(bLoop) {
					VideoCommand itemCommand = this.mCommandQueue.poll();
					if(null != itemCommand) {
						if(this.mCommandQueue.isEmpty()) {
							//	没有下一个指令，执行这一个操作并终止循环
							switch(itemCommand.cmdType) {
							case START_VIDEO:
								onRecoverPreview(itemCommand.viewport, itemCommand.videoType,
										itemCommand.callback, itemCommand.tag);
								break;
							case STOP_VIDEO:
								onRecyclePreview();
								break;
							}
							
							bLoop = false;
						} else {
							//	还有下一个指令，执行这一个操作，跳过所有的下一个操作，继续执行循环
							switch(itemCommand.cmdType) {
							case STOP_VIDEO:
								onRecyclePreview();
								break;
							}
						}
						
						//	回收命令
						VideoCommand.release(itemCommand);
					} else {
						//	没有更多的命令，终止循环
						bLoop = false;
					}
				}
			} finally {
				this.mLockDispatchVideo.unlock();
			}
		}
	}
	
	synchronized void performStartVideo(final Surface viewport, final int videoType,
			Channel.StartVideoCallback callback, Object tag) {
		// Checks run in order: viewport (-5), video type (-7), device online (-101); each failure
		// is reported and nothing is changed.
		if(null == viewport) {
			if(null != callback) {
				callback.onStartVideo(-5, 0, 0, tag);
			}
			
			return;
		}
		
		switch(videoType) {
		case 10:
		case 20:
		case 30:
		case 40:
			break;
			
		default:
			if(null != callback) {
				callback.onStartVideo(-7, 0, 0, tag);
			}
			
			return;
		}

		Channel channel = this.mParentChannel.get();
		Device device = channel.getParentDevice();
		if(!device.isOnline()) {
			if(null != callback) {
				callback.onStartVideo(-101, 0, 0, tag);
			}
			
			return;
		}
		
		// Stored before the stream opens because PreviewCallback reads the viewport, callback and
		// tag when the first packet arrives.
		this.mViewport = viewport;
		this.mStartVideoCallback = callback;
		this. mTag = new WeakReference<>(tag);
		int type = 1;
		int videoFrameRate = -1;
		int videoBitrate = -1;
		int oldVideoType = this.mVideoType;
		// Type 10 asks for the main stream with no frame rate or bitrate override. 20, 30 and 40
		// ask for the sub stream at 25, 20 or 10 fps with bitrate levels 3, 2 or 1.
		switch(videoType) {
		case 10:	//	主码流
			type = 0;
			break;
		case 20:	//	高清子码流
			type = 1;
			videoFrameRate = 25;
			videoBitrate = 3;
			break;
		case 30:	//	一般子码流
			type = 1;
			videoFrameRate = 20;
			videoBitrate = 2;
			break;
		case 40:	//	最低子码流
			type = 1;
			videoFrameRate = 10;
			videoBitrate = 1;
			break;
		}
		this.mVideoType = videoType;
		this.mInitVideoFrameRate = videoFrameRate;

		// Only sent when the type changes; for type 10 all three values are -1, so
		// modifyVideoParam sends nothing.
		if(oldVideoType != this.mVideoType) {
			//	重新修改视频参数
			modifyVideoParam(type, videoFrameRate, videoBitrate, -1);
		}
		
		int errorCode = 0;
		
		// State 0 means no preview is open, so the network preview is started with a new callback
		// that will open the player on the first packet.
		if(0 == this.mState) {
			//	未打开状态
			switch(device.mDeviceParam.networkType) {
			case DeviceParam.NETWORK_LAN:
			case DeviceParam.NETWORK_VVEYE:
			case DeviceParam.NETWORK_DOMAIN:
				errorCode = device.mHbNet.startPreview(channel.getIndex(),
						type, new PreviewCallback());
				errorCode = UniformError.mapNetsdkError(errorCode);
				break;
				
			case DeviceParam.NETWORK_SMS:
				errorCode = device.mSmsNet.startPreview(channel.getIndex(),
						type, new PreviewCallback());
				errorCode = UniformError.mapNetsdkError(errorCode);
				break;
				
			default:
				errorCode = -2;
				break;
			}
			
			// A successful start sets bit 1 and turns 0 into -215, so the callback hears that the
			// request was accepted before any video arrives.
			if(0 == errorCode) {
				this.mState |= 1;
				
				errorCode = -215;
			}
		} else if(0 != (this.mState & 1)) {
			//	已打开状态
			
			//	恢复视频播放
			if(0 != (this.mState & 2)) {
				restartVideo();
			}
			
			errorCode = -215;
		}

		// errorCode stays 0 only when mState is non-zero without bit 1, and in that case nothing
		// is reported.
		if(0 != errorCode && null != callback) {
			callback.onStartVideo(errorCode, 0, 0, tag);
		}
	}
	
	void modifyVideoParam(final int type, final int videoFrameRate, final int videoBitRate, final int audio) {
		// All three at -1 means nothing to change, so no task is queued. A failure to submit the
		// task is caught and printed.
		if(-1 != videoFrameRate || -1 != videoBitRate
				|| -1 != audio) {
			try{
				Account.getThreadPool().execute(new Runnable() {
					@Override
					public void run () {
						performModifyVideoParam(type, videoFrameRate, videoBitRate, audio);
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	synchronized void performModifyVideoParam(int type, int videoFrameRate, int videoBitRate, int audio) {
		Channel channel = this.mParentChannel.get();
		Device device = channel.getParentDevice();

		switch(device.mDeviceParam.networkType) {
		case DeviceParam.NETWORK_LAN:
		case DeviceParam.NETWORK_VVEYE:
		case DeviceParam.NETWORK_DOMAIN:
			// For the zero channel, bitrate levels 1, 2 and 3 become 128, 256 and 512 kbps, and
			// any other value such as -1 passes unchanged. It is sent only when the channel
			// supports a zero-channel sub stream.
			if(channel.isZeroChannel()) {
				/**** 转换一下航邦视频码率 ****/
				switch(videoBitRate) {
				case 1:
					videoBitRate = 128;
					break;
				case 2:
					videoBitRate = 256;
					break;
				case 3:
					videoBitRate = 512;
					break;
				}
				/**** 转换一下航邦视频码率 ****/
				
				if(channel.isSupportZeroChannelSubStream()) {
					Log.v(TAG, "修改设备" + device.getDeviceSn() + "的复合通道通道参数：" +
							((type == 0)?"主码流":"子码流") +
									", videoFrameRate=" + videoFrameRate + ", bitrate=" + videoBitRate + "kbps" +
									", audio=" + audio);
					
					device.mHbNet.setZeroChannelVideoParam(type, videoFrameRate, videoBitRate);
				}

			} else {
				Log.v(TAG, "修改设备" + device.getDeviceSn() + "第" + channel.getIndex() + "通道参数：" +
						((type == 0)?"主码流":"子码流") +
								", videoFrameRate=" + videoFrameRate + ", bitrate=" + videoBitRate +
								", audio=" + audio);
				
				// Ordinary channels receive the level number itself, not a kbps value.
				device.mHbNet.setVideoParam(channel.getIndex(), type, videoFrameRate, videoBitRate, audio);
			}
			
			break;
			
		case DeviceParam.NETWORK_SMS:
			//	未支持
			break;
		}
	}
	
	synchronized void performStopVideo() {
		// Does nothing when no preview was started. Otherwise it stops the network side before
		// closing the player, then clears all state bits.
		if(0 != this.mState) {
			Channel channel = this.mParentChannel.get();
			Device device = channel.getParentDevice();
			
			switch(device.mDeviceParam.networkType) {
			case DeviceParam.NETWORK_LAN:
			case DeviceParam.NETWORK_VVEYE:
			case DeviceParam.NETWORK_DOMAIN:
				device.mHbNet.stopPreview(channel.getIndex());
				break;
				
			case DeviceParam.NETWORK_SMS:
				device.mSmsNet.stopPreview(channel.getIndex());
				break;
			}

			this.mPlayer.closeStream();
			this.mState = 0;
			
			if(channel.isZeroChannel()) {
				Log.v(TAG,  "关闭设备" + device.getDeviceSn() + "的复合通道预览");
			} else {
				Log.v(TAG,  "关闭设备" + device.getDeviceSn() + "的第" + channel.getIndex() + "通道预览");
			}
		}
	}
	
	void onSnapshotLastPicture() {
		long ts = System.nanoTime();
		// Throttled to one snapshot per three seconds. The timestamp moves only when a snapshot
		// succeeds, so a null snapshot is retried on the next call.
		if(this.mLastPictureTimestamp + MIN_LAST_PICTURE_DURATION <= ts) {
			byte[] pictureSource = snapshot();
			if(null != pictureSource) {
				Account.getInstance().mPictureCache.put(this.mPictureKey,
						pictureSource);
				this.mLastPictureTimestamp = ts;
				
				Channel channel = this.mParentChannel.get();
				Device device = channel.getParentDevice();
				if(channel.isZeroChannel()) {
					Log.v(TAG, "缓存设备" + device.getDeviceSn()
							+ "的复合通道预览图像" + pictureSource.length + " bytes"
					);
				} else {
					Log.v(TAG, "缓存设备" + device.getDeviceSn() + "的第" + channel.getIndex()
							+ "通道预览图像" + pictureSource.length + " bytes"
					);
				}
			}
		}
	}
	
	void onRecoverPreview(final Surface viewport, final int videoType,
			Channel.StartVideoCallback callback, final Object tag) {
		// Taken out of the recycler first so a parked preview is not reclaimed while it is being
		// reused.
		smPreviewRecycler.remove(Preview.this);
		if(10 == videoType) {
			//	主码流请求必须先停止预览再预览
			performStopVideo();
		}
		performStartVideo(viewport, videoType, callback, tag);
	}
	
	void onRecyclePreview() {
		// The snapshot is taken before any stop so the cached picture shows the last frame.
		onSnapshotLastPicture();
		
		boolean isRecycle = true;
		switch(this.mVideoType) {
		case 10:	//	主码流
			isRecycle = false;
			break;
			
		case 20:	//	高清子码流
		case 30:	//	一般子码流
		case 40:	//	最低子码流
			// Only sub streams whose picture is already decoding (bit 4) are parked for reuse; the
			// main stream, undecoded streams and an unset type are stopped.
			if(0 != (this.mState & 4)) {
				isRecycle = true;
			} else {
				isRecycle = false;
			}
			break;
		default:
			isRecycle = false;
			break;
		}
		
		if(isRecycle) {
			smPreviewRecycler.add(this);
		} else {
			performStopVideo();
		}
	}
	
	Bitmap getLastPicture(int maxWidth, int maxHeight) {
		// Returns null when either bound is not positive, nothing is cached, the decode fails, or
		// an Error such as running out of memory is caught.
		Bitmap bp = null;
		if((maxWidth > 0) && (maxHeight > 0)) {
			byte[] pictureSource = Account.getInstance().mPictureCache.get(this.mPictureKey);
			if(null != pictureSource) {
				try {
					long ts = System.nanoTime();
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// The first decode reads only the picture size so the sample size can be
					// chosen without allocating pixels.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(pictureSource, 0, pictureSource.length, opts);
					float sourceWidth = opts.outWidth;
					float sourceHeight = opts.outHeight;
					int sampleSize;
					// Picks the smallest power-of-two sample size that fits both bounds, as the
					// decoder rounds others down; for a 1920*1080 picture into 640*480 this stops
					// at 4 (480*270). If nothing fits, the loop ends with 256.
					for(sampleSize=MIN_SAMPLE_SIZE; sampleSize<=MAX_SAMPLE_SIZE; sampleSize*=2) {
						if((sourceWidth / sampleSize <= maxWidth) && (sourceHeight / sampleSize <= maxHeight)) {
							break;
						}
					}
					opts.inSampleSize = sampleSize;
					opts.inJustDecodeBounds = false;
					opts.inPurgeable = true;
					opts.inInputShareable = true;
					//	当系统内存不足时可以回收
					opts.inDither = false;
					// RGB_565 takes half the memory of the default ARGB_8888 and has no alpha.
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					//	16-bit per pixels; poor color; faster decoding.
					bp = BitmapFactory.decodeByteArray(pictureSource, 0, pictureSource.length, opts);
					if(null != bp) {
						Channel channel = this.mParentChannel.get();
						Device device = channel.getParentDevice();
						StringBuilder sb = new StringBuilder();
						if(channel.isZeroChannel()) {
							sb.append("获取设备").append(device.getDeviceSn()).append("的复合通道的缓存图像(")
							.append((int)sourceWidth).append("*").append((int)sourceHeight).append(")==>(")
							.append(bp.getWidth()).append("*").append(bp.getHeight()).append("), 执行了")
							.append((System.nanoTime() - ts)/1000000L).append("ms, jpeg=")
							.append(pictureSource.length).append(" bytes");
						} else {
							sb.append("获取设备").append(device.getDeviceSn()).append("的第").append(channel.getIndex())
							.append("通道的缓存图像(").append((int)sourceWidth).append("*").append((int)sourceHeight).append(")==>(")
							.append(bp.getWidth()).append("*").append(bp.getHeight()).append("), 执行了")
							.append((System.nanoTime() - ts)/1000000L).append("ms, jpeg=")
							.append(pictureSource.length).append(" bytes");
						}
						
						Log.v(TAG, sb.toString());
					}
				} catch (Error e) {
					//	VM Out of Memory
					e.printStackTrace();
				}
			}
		}
		
		return bp;
	}
	
	@Override
	boolean pauseVideo() {
		boolean isPause = false;
		// Pausing needs bit 4. Clearing it on success means a later onRecyclePreview stops the
		// preview instead of parking it, and the next picture-size report sets the bit and logs
		// again.
		if(0 != (this.mState & 4)) {
			if(isPause = this.mPlayer.pause()) {
				this.mState &= ~4;
				
				Channel channel = this.mParentChannel.get();
				Device device = channel.getParentDevice();
				if(channel.isZeroChannel()) {
					Log.v(TAG,  "设备" + device.getDeviceSn() + "的复合通道预览暂停播放");
				} else {
					Log.v(TAG,  "设备" + device.getDeviceSn() + "的第" + channel.getIndex() + "通道预览暂停播放");
				}
			}
		}
		
		return isPause;
	}
	
	@Override
	boolean restartVideo() {
		// When the player is not playing, its buffer is reset, keeping MIN_RESERVED_COUNT entries.
		if(PlaySDK.PLAY_STATE_PLAYING != this.mPlayer.getPlayState()) {
			//	重置播放缓冲
			this.mPlayer.resetBuffer(MIN_RESERVED_COUNT);
		}
		// The viewport is re-bound because performStartVideo may have stored a different Surface.
		this.mPlayer.removeViewport(this.mViewportId);
		this.mViewportId = this.mPlayer.addViewport(this.mViewport);
		if(this.mInitVideoFrameRate > 0) {
			//	重新计算视频解码帧率抖动
			this.mPlayer.setVideoFrameRate(this.mInitVideoFrameRate);
		}
		boolean isPlay = this.mPlayer.play();
		if(isPlay) {
			Channel channel = this.mParentChannel.get();
			Device device = channel.getParentDevice();
			if(channel.isZeroChannel()) {
				Log.v(TAG,  "设备" + device.getDeviceSn() + "的复合通道预览恢复播放");
			} else {
				Log.v(TAG,  "设备" + device.getDeviceSn() + "的第" + channel.getIndex() + "通道预览恢复播放");
			}
		}

		return isPlay;
	}
	
	void restoreDefaultVideoParam() {
		//	恢复为高清子码流参数
		modifyVideoParam(1, 25, 3, -1);
		// Setting 20 means a later start with type 20 sends no parameters, while any other type
		// sends its own.
		this.mVideoType = 20;
	}
	
	@Override
	void setSound(boolean on) {
		// A change is sent only when the setting flips. Frame rate and bitrate are -1 and audio is
		// 1 or 0, which passes modifyVideoParam's filter. Any type other than 10, including 0, is
		// sent as the sub stream.
		if(this.mEnableSound != on) {
			int type = 0;
			switch(this.mVideoType) {
			case 10:
				type = 0;
				break;
			default:
				type = 1;
				break;
			}
			
			modifyVideoParam(type, -1,
					-1,
					(on?1:0));
		}
		
		super.setSound(on);
	}
	
	void controlPtz(final NetParamDef.PTZAction ptzAction) {
		try{
			Account.getThreadPool().execute(new Runnable() {
				@Override
				public void run () {
					performControlPtz(ptzAction);
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	synchronized void performControlPtz(NetParamDef.PTZAction ptzAction) {
		Channel channel = this.mParentChannel.get();
		Device device = channel.getParentDevice();
		// Skipped while the device is offline; both network kinds get the same fixed speed and
		// flag arguments.
		if(device.isOnline()) {
			switch(device.mDeviceParam.networkType) {
			case DeviceParam.NETWORK_LAN:
			case DeviceParam.NETWORK_VVEYE:
			case DeviceParam.NETWORK_DOMAIN:
				device.mHbNet.controlPTZ(channel.getIndex(),
						ptzAction, 127, 0x00);
				break;
				
			case DeviceParam.NETWORK_SMS:
				device.mSmsNet.controlPTZ(channel.getIndex(),
						ptzAction, 127, 0x00);
				break;
			}
		}
	}
	
	class PreviewCallback implements BaseNetControl.NetDataCallback {
		
		PreviewCallback() {
		}

		@Override
		public void onNetData(DataType type,
				byte []data, int nOffset, int nValidLength,
				long nTimestamp) {
			// Data arriving before bit 1 is set, or after a stop cleared it, is dropped.
			if(0 != (Preview.this.mState & 1)) {
				// The first packet both opens the player stream and is then fed through inputData
				// like every later packet.
				if(!Preview.this.mPlayer.isOpenStream()
						&& Preview.this.mPlayer.openStream(data, nOffset, nValidLength)) {
					//	打开输入流
					Preview.this.mViewportId = Preview.this.mPlayer.addViewport(Preview.this.mViewport);
					Preview.this.mPlayer.setOnPictureSizeChangedListener(new PictureSizeChanged());
					Preview.this.mPlayer.setBufferMode(PlaySDK.PLAY_BUFFER_MODE_BALANCED);
					if(Preview.this.mInitVideoFrameRate > 0) {
						//	重新计算视频解码帧率抖动
						Preview.this.mPlayer.setVideoFrameRate(Preview.this.mInitVideoFrameRate);
					}
					//	设置声音
					Preview.this.setSound(Preview.this.mEnableSound);
					Preview.this.mPlayer.play();
					//	视频缓冲阶段视为开启预览成功阶段.
					Preview.this.mState |= 2;
					
					//	此处可以通知上层应用接收到了设备发来的视频数据
					Object tag = Preview.this.mTag.get();
					Channel.StartVideoCallback callback =
							Preview.this.mStartVideoCallback;
					if(null != callback) {
						callback.onStartVideo(-216,
								0, 0, tag);
					}
				}
				
				// Data types other than the three listed are passed with frame type 0.
				int nFrameType = 0;
				switch(type) {
				case DATA_TYPE_IFRAME:
					//	I帧,关键帧
					nFrameType = PlaySDK.PLAY_FRAME_VIDEO_I;
					break;
				case DATA_TYPE_PFRAME:
					//	P帧,参考帧
					nFrameType = PlaySDK.PLAY_FRAME_VIDEO_P;
					break;
				case DATA_TYPE_AUDIO:
					//	音频帧
					nFrameType = PlaySDK.PLAY_FRAME_AUDIO;
					break;
				}
				Preview.this.mPlayer.inputData(data, nOffset, nValidLength, nFrameType, nTimestamp);
			}
		}
		
		@Override
		public void onDisconnected() {
		}
		
		class PictureSizeChanged
				implements PlaySDK.OnPictureSizeChangedListener {

			PictureSizeChanged() {
			}

			@Override
			public void onPictureSizeChanged(int width, int height) {
				// Only the first size report after bit 2 sets bit 4 and logs. Later reports skip
				// the log but still tell the callback the new size.
				if(0 != (Preview.this.mState & 1)
						&& 0 != (Preview.this.mState & 2)
						&& 0 == (Preview.this.mState & 4)) {
					Preview.this.mState |= 4;
					
					//	视频解码成功阶段视为开启视频播放预览阶段
					Channel channel = Preview.this.mParentChannel.get();
					Device device = channel.getParentDevice();
					
					if(channel.isZeroChannel()) {
						//	复合通道
						Log.v(TAG, "开启设备" + device.getDeviceSn() + "的复合通道的"
								+ ((10 == Preview.this.mVideoType)?("主码流"):("子码流"))
								+ "预览" + width + "*" + height);
					} else {
						//	普通通道
						Log.v(TAG, "开启设备" + device.getDeviceSn() + "的第" + channel.getIndex()
								+ "通道的" + ((10 == Preview.this.mVideoType)?("主码流"):("子码流"))
								+ "预览" + width + "*" + height);
					}
				}
				
				Object tag = Preview.this.mTag.get();
				Channel.StartVideoCallback callback =
						Preview.this.mStartVideoCallback;
				// Reports 0 with the picture size on every size change while bit 4 is set.
				if(((Preview.this.mState & 4) != 0) && (null != callback)) {
					callback.onStartVideo(0, width, height, tag);
				}
			}
		}
	}
}
