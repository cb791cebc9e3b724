package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;

/**
 * Tab of an image above a text, with two red dots for news. Selection is shown with setSelected;
 * the children follow the tab's state, so selector drawables and colours change with it.
 */
public class TabItem extends RelativeLayout {
	
	public TabItem(Context context) {
		super(context);
		
		init(context);
	}
	
	public TabItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public TabItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	public ImageView mImage;
	public TextView mText;
	/** Update dot. */
	public ImageView mRedOval;
	/** Feedback dot. */
	public ImageView mRedOval2;
	
	void init(Context context) {
		// In the layout editor nothing is inflated and all child fields stay null.
		if (!isInEditMode()) {
			LayoutInflater inflate = LayoutInflater.from(context);
			// The returned view is this tab, so each tab's fields point at its own children only.
			View view = inflate.inflate(R.layout.widget_tab_item, this);
			
			mImage = (ImageView) view.findViewById(R.id.item_image);
			mText = (TextView) view.findViewById(R.id.item_text);
			// Two separate dots, so update news and feedback news can be flagged independently.
			mRedOval = (ImageView) view.findViewById(R.id.item_red_oval);
			mRedOval2 = (ImageView) view.findViewById(R.id.item_red_oval2);
		}
	}
}
