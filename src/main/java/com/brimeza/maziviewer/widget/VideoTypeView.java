/*
 * Inflates a video quality menu into this LinearLayout and exposes its three option rows (HD,
 * balanced, smooth) as public fields so that callers can attach click handlers or set their
 * states.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeza.maziviewer.R;

public class VideoTypeView extends LinearLayout
{
	public View					mVideoTypeHD;
	public View					mVideoTypeBalanced;
	public View					mVideoTypeSmooth;
	
	public VideoTypeView(Context context)
	{
		super(context);
		init(context);
	}
	
	public VideoTypeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public VideoTypeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * init
	 * @param context
	 */
	void init(Context context)
	{
		// In the layout editor nothing is inflated, so all three fields stay null there.
		if (isInEditMode() == false)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			
			View view = inflater.inflate(R.layout.widget_video_type_menu, this);

			mVideoTypeHD = view.findViewById(R.id.layout_hd);
			mVideoTypeBalanced = view.findViewById(R.id.layout_balanced);
			mVideoTypeSmooth = view.findViewById(R.id.layout_smooth);
		}
	}
}
