package com.brimeza.maziviewer.manager;

import android.view.Surface;

import com.belsalin.playsdk.PlaySDK;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 视频基类：预览和回放共用的播放器、状态和命令队列
 * <p>The UI thread queues commands through {@link Channel}; the device timer's pool threads drain
 * them in {@link #dispatchVideo()}.</p>
 * @see Preview
 * @see Playback
 */
abstract class BaseVideo {

	/** 待执行的视频命令：UI线程添加，线程池中执行 */
	final Queue<VideoCommand> mCommandQueue = new ConcurrentLinkedQueue<VideoCommand>();

	/** 播放器 */
	final PlaySDK mPlayer = new PlaySDK();

	/**
	 * Bit 1: the network stream was requested, 2: the player stream is open (buffering or
	 * playing), 4: decoding (a picture size was reported). 0 means nothing is open.
	 */
	volatile int mState = 0;

	/** 显示视频的窗口 */
	Surface mViewport = null;
	int mViewportId = 0;

	/** 声音开关，打开播放流时恢复到播放器 */
	boolean mEnableSound = false;

	/**
	 * 依次执行队列中的命令
	 */
	abstract void dispatchVideo();

	/**
	 * 暂停播放
	 */
	abstract boolean pauseVideo();

	/**
	 * 恢复播放
	 */
	abstract boolean restartVideo();

	/**
	 * Stores the setting and, when the player stream is open, toggles PLAY_ENABLE_SOUND on it.
	 */
	void setSound(boolean on) {
		mEnableSound = on;
		// With no open stream only the setting is stored. It is applied when the stream opens.
		if (mPlayer.isOpenStream()) {
			// This is a read-modify-write, so the other enable bits keep their values.
			int flag = mPlayer.getEnableFlag();
			if (on) {
				flag |= PlaySDK.PLAY_ENABLE_SOUND;
			} else {
				flag &= ~PlaySDK.PLAY_ENABLE_SOUND;
			}
			mPlayer.setEnableFlag(flag);
		}
	}

	/**
	 * 抓拍当前图像
	 * @return JPEG数据，没有打开播放流时为null
	 */
	byte[] snapshot() {
		return mPlayer.snapshot2Jpeg();
	}

	/**
	 * 当前图像的时间戳（毫秒），没有图像时为0
	 */
	long getVideoTimestamp() {
		return mPlayer.getPlayVideoTimestamp();
	}

	boolean hasVideoCommand() {
		return !mCommandQueue.isEmpty();
	}

	/**
	 * 添加开启视频的命令
	 */
	void postStartVideo(Surface viewport, long startTime, int videoType,
			Channel.StartVideoCallback callback, Object tag) {
		// Commands come from a pool. Each one polled must be passed to VideoCommand.release after
		// use.
		VideoCommand cmd = VideoCommand.acquire();
		cmd.cmdType = VideoCommand.CMD_TYPE.START_VIDEO;
		cmd.viewport = viewport;
		cmd.startTime = startTime;
		cmd.videoType = videoType;
		cmd.callback = callback;
		cmd.tag = tag;
		mCommandQueue.add(cmd);
	}

	/**
	 * 添加关闭视频的命令
	 */
	void postStopVideo() {
		VideoCommand cmd = VideoCommand.acquire();
		cmd.cmdType = VideoCommand.CMD_TYPE.STOP_VIDEO;
		mCommandQueue.add(cmd);
	}

	/**
	 * 丢弃所有未执行的命令
	 */
	void clearVideoCommand() {
		VideoCommand cmd;
		// Polling one by one, instead of calling clear(), returns every dropped command to the
		// pool.
		while (null != (cmd = mCommandQueue.poll())) {
			VideoCommand.release(cmd);
		}
	}
}
