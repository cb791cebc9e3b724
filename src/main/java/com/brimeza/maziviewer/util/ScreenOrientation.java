/*
 * Turns raw device angles from OrientationEventListener into one of four screen orientations. Each
 * orientation has a tolerance band around 0, 90, 180 or 270 degrees, and the offset setters set
 * the half-widths of these bands. The last known orientation is kept in mScreenOrientation. The
 * listener hears only about changes made after the first known orientation.
 */
package com.brimeza.maziviewer.util;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

import android.content.Context;
import android.view.OrientationEventListener;

public class ScreenOrientation extends OrientationEventListener {
	/**
	 * Offsets are clamped into 0..45 degrees, and both constructors apply 20.
	 */
	static final int MIN_ORIENTATION_OFFSET = 0;
	static final int MAX_ORIENTATION_OFFSET = 45;
	static final int DEFAULT_ORIENTATION_OFFSET = 20;
	
	/**
	 * Band bounds filled by the offset setters. Landscape uses [0..1] around 90 and [2..3] around
	 * 270. Portrait uses [0] and [1] for the band that wraps through 0, and [2..3] for the band
	 * around 180.
	 */
	int[] mLandscape = new int[4];
	int[] mPortrait = new int[4];
	int mScreenOrientation = SCREEN_ORIENTATION_UNSPECIFIED;
	
	public ScreenOrientation(Context context){
        super(context);
        setLandscapeOffset(DEFAULT_ORIENTATION_OFFSET);
        setPortraitOffset(DEFAULT_ORIENTATION_OFFSET);
    }

    public ScreenOrientation(Context context, int rate){
    	super(context, rate);
        setLandscapeOffset(DEFAULT_ORIENTATION_OFFSET);
        setPortraitOffset(DEFAULT_ORIENTATION_OFFSET);
    }
	
	/** 根据设备角度计算屏幕方向，方向改变时通知监听者 */
	@Override
	public void onOrientationChanged(int orientation) {
		int newScreenOrientation = SCREEN_ORIENTATION_UNSPECIFIED;
		// SCREEN_ORIENTATION_UNSPECIFIED and the listener's unknown-angle report both equal -1, so
		// a flat device comes out as unspecified.
		if(SCREEN_ORIENTATION_UNSPECIFIED == orientation) {
			newScreenOrientation = SCREEN_ORIENTATION_UNSPECIFIED;
		} else if(orientation < mPortrait[0] && (orientation < 0 || orientation > mPortrait[1])) {
			if(orientation >= mPortrait[2] && orientation <= mPortrait[3]) {
				newScreenOrientation = SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		} else {
			newScreenOrientation = SCREEN_ORIENTATION_PORTRAIT;
		}
		// Landscape is tested last, so it wins where bands meet. With both offsets at 45, an angle
		// of 45 lies in portrait's 0..45 and in landscape's 45..135, and it ends as landscape.
		if(orientation >= mLandscape[0] && orientation <= mLandscape[1]) {
			newScreenOrientation = SCREEN_ORIENTATION_LANDSCAPE;
		} else if(orientation >= mLandscape[2] && orientation <= mLandscape[3]) {
			newScreenOrientation = SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		// Angles between bands, such as 30 with offset 20, leave the stored orientation unchanged.
		if(SCREEN_ORIENTATION_UNSPECIFIED != newScreenOrientation) {
			// The first known orientation is stored without notifying the listener.
			if (SCREEN_ORIENTATION_UNSPECIFIED == mScreenOrientation ) {
				mScreenOrientation = newScreenOrientation;
			} else if (mScreenOrientation != newScreenOrientation) {
				mScreenOrientation = newScreenOrientation;
				if (null != mScreenOrientationListener) {
					mScreenOrientationListener.onScreenOrientation(mScreenOrientation);
				}
			}
		}
	}
	
	OnScreenOrientationListener mScreenOrientationListener = null;
	
	public interface OnScreenOrientationListener {
		public void onScreenOrientation(int screenOrientation);
	}
	
	public void setScreenOrientationListener(OnScreenOrientationListener l) {
		mScreenOrientationListener = l;
	}
	
	public void setLandscapeOffset(int offset) {
		// For example, 60 is cut to 45 and -5 is raised to 0.
		offset = Math.max(Math.min(offset, MAX_ORIENTATION_OFFSET), MIN_ORIENTATION_OFFSET);
		mLandscape[0] = 90 - offset;
		mLandscape[1] = 90 + offset;
		mLandscape[2] = 270 - offset;
		mLandscape[3] = 270 + offset;
	}
	
	public void setPortraitOffset(int offset) {
		offset = Math.max(Math.min(offset, MAX_ORIENTATION_OFFSET), MIN_ORIENTATION_OFFSET);
		mPortrait[0] = 360 - offset;
		mPortrait[1] = 0 + offset;
		mPortrait[2] = 180 - offset;
		mPortrait[3] = 180 + offset;
	}
}
