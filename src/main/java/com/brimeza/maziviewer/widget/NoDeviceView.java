package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;

/**
 * Empty-state panel: a picture, a description and an action text ("add device" unless the caller
 * sets another one).
 */
public class NoDeviceView extends LinearLayout {
	
	public NoDeviceView(Context context) {
		super(context);
		
		init(context);
	}
	
	public NoDeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public NoDeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	public TextView mDescription;
	public TextView mAction;
	
	void init(Context context) {
		// In the layout editor nothing is inflated and both fields stay null.
		if (!isInEditMode()) {
			LayoutInflater inflate = LayoutInflater.from(context);
			// The returned view is this panel, so the lookups below search only its own children.
			View view = inflate.inflate(R.layout.widget_no_device, this);
			
			// The fields are public so that callers set the texts and listeners directly.
			mDescription = (TextView) view.findViewById(R.id.description);
			mAction = (TextView) view.findViewById(R.id.action);
		}
	}
}
