package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeza.maziviewer.R;

/**
 * Operation menu of the landscape video screen (talkback, PTZ, snapshot, sound, scale) inflated
 * from a layout; callers use the public views directly and mark active items with setSelected.
 */
public class OperationView extends LinearLayout
{
	public View					mTalkback;
	public View					mPtzControl;
	public View					mSnapshot;
	public View					mSound;
	public View					mFullScale;
	
	public OperationView(Context context)
	{
		super(context);
		init(context);
	}
	
	public OperationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public OperationView(Context context, AttributeSet attrs, int defStyle)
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
		// In the layout editor nothing is inflated and all five views stay null.
		if (isInEditMode() == false)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			
			// Inflating with this as root attaches the menu items as children of this view.
			View view = inflater.inflate(R.layout.widget_operation_menu, this);

			// The callers' click listeners and setSelected calls go on these five item views. They
			// hold the layout_* ids, not icons inside the items.
			mTalkback = view.findViewById(R.id.layout_talkback);
			mPtzControl = view.findViewById(R.id.layout_ptz_control);
			mSnapshot = view.findViewById(R.id.layout_snapshot);
			mSound = view.findViewById(R.id.layout_sound);
			mFullScale = view.findViewById(R.id.layout_full_scale);
		}
	}
}
