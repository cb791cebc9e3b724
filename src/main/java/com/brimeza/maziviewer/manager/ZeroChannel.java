/*
 * Adapts the generic Channel to a zero channel described by a ZeroChannelConfig. Live video goes
 * through the base class, while playback, renaming, PTZ, sound and record queries are refused or
 * stubbed out. A tap on the picture is mapped through the config to the channel drawn under that
 * point.
 */
package com.brimeza.maziviewer.manager;

import android.view.Surface;

import com.belsalin.netsdk.ZeroChannelConfig;

import java.util.List;

import junit.framework.Assert;

class ZeroChannel extends Channel {
	final ZeroChannelConfig mConfig;
	
	ZeroChannel(Device device, int index, ZeroChannelConfig config) {
		super(device, index);
		// A null config fails here, so every later use of mConfig can dereference it directly.
		Assert.assertNotNull(config);
		mConfig = config;
	}

	@Override
	public boolean isZeroChannel() {
		return true;
	}
	
	@Override
	public boolean isSupportZeroChannelSubStream() {
		return mConfig.isSupportSubStream();
	}
	
	@Override
	public List<RecordFileInfo> queryRecordFiles(long beginTime) {
		// Callers get null, not an empty list, and must handle that.
		return null;
	}

	@Override
	public void setName(String name, setNameCallback cb, Object param) {
		if (cb != null) {
			// Nothing is renamed; the callback gets -2 at once.
			cb.onSetName(-2, param);
		}
	}

	@Override
	public boolean startPtzControl() {
		return false;
	}

	@Override
	public void startVideo(Surface playSurface, long playbackTime, int requestStream, StartVideoCallback cb, Object param) {
		// Any positive playbackTime is refused with -2 and zero values, while zero or a negative
		// value starts live video with time 0.
		if (playbackTime > 0) {
			if (cb != null) {
				cb.onStartVideo(-2, 0, 0, param);
			}
		} else {
			if (isSupportZeroChannelSubStream()) {
				super.startVideo(playSurface, 0, requestStream, cb, param);
			} else {
				// Without sub-stream support, the requested stream is replaced by 10.
				super.startVideo(playSurface, 0, 10, cb, param);
			}
		}
	}

	@Override
	public void setSound(boolean sound) {
		// The argument is ignored, and false is always passed on.
		mPreview.setSound(false);
	}

	@Override
	public int hitTest(float xPercent, float yPercent) {
		xPercent = Math.min(Math.max(xPercent, 0.0F), 1.0F);
		yPercent = Math.min(Math.max(yPercent, 0.0F), 1.0F);
		
		// The clamped fractions are scaled onto a 0..10000 grid, so (0.25, 1.3) becomes (2500,
		// 10000).
		int xPos = (int) (xPercent * 10000);
		int yPos = (int) (yPercent * 10000);
		
		return mConfig.getChannelByPoint(xPos, yPos);
	}
}
