/*
 * Bottom bar of the video screen. It inflates its child views and keeps the bound Channel, which
 * it also hands to the time axis. In updateState it refreshes the time text, the preview/playback
 * selection and the video type visibility from that channel.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Channel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BottomView extends LinearLayout {
	
	public BottomView(Context context) {
		super(context);
		
		init(context);
	}
	
	public BottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public BottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	public ImageView mDate;
	public TextView mPreviewPlayback;
	public ImageView mLock;
	public TextView mVideoType;
	public TextView mVideoTime;
	public TimeAxisView mTimeAxisView;
	Channel mChannel;
	
	void init(Context context) {
		// In the layout editor nothing is inflated, so the public view fields stay null there.
		if (!isInEditMode()) {
			LayoutInflater inflate = LayoutInflater.from(context);
			View view = inflate.inflate(R.layout.widget_bottom_menu, this);
			
			mDate = (ImageView) view.findViewById(R.id.date);
			mPreviewPlayback = (TextView) view.findViewById(R.id.preview_playback);
			mLock = (ImageView) view.findViewById(R.id.lock);
			mVideoType = (TextView) view.findViewById(R.id.video_type);
			mVideoTime = (TextView) view.findViewById(R.id.video_time);
			mTimeAxisView = (TimeAxisView) view.findViewById(R.id.time_axis);
		}
	}
	
	public void setChannel(Channel channel) {
		mChannel = channel;
		// The time axis is rebound on every call, including with null.
		mTimeAxisView.setChannel(channel);
	}
	
	public Channel getChannel() {
		return mChannel;
	}
	
	/**
	 * Locale.US keeps the digits and the pattern fixed whatever the device language is.
	 */
	final static SimpleDateFormat smDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	public void updateState(Calendar time) {
		// A null time keeps the text shown before.
		if (time != null) {
			mVideoTime.setText(smDateTimeFormat.format(time.getTime()));
		}
		if (null == mChannel) {
			mPreviewPlayback.setSelected(false);
		} else {
			// Selected only while previewing and with the state bit of value 4 set; a null channel
			// always clears the selection.
			mPreviewPlayback.setSelected(mChannel.isVideoPreviewing() && 0 != (mChannel.getVideoState() & 4));
			// The video type label is hidden during playback and shown in every other case.
			if (mChannel.isVideoPlaybacking()) {
				mVideoType.setVisibility(View.GONE);
			} else {
				mVideoType.setVisibility(View.VISIBLE);
			}
		}
	}
}
