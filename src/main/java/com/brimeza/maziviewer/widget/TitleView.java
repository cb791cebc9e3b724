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
 * Title bar with a left zone (image and two texts), a centre zone (a title, or a bottom row of two
 * texts around an image) and a right zone (image and two texts). Every part starts visible; callers
 * hide what they do not use and work on the public views directly.
 */
public class TitleView extends RelativeLayout {
	
	public TitleView(Context context) {
		super(context);
		
		init(context);
	}
	
	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	/**
	 * Every field is null in the layout editor. Otherwise each is set once in init and never
	 * replaced.
	 */
	public View mLeft;
	public ImageView mLeftImage;
	public TextView mLeftText0;
	public TextView mLeftText1;
	
	public View mCenter;
	public TextView mCenterTitle;
	public View mCenterBottom;
	public TextView mCenterBottomLeftText;
	public ImageView mCenterBottomImage;
	public TextView mCenterBottomRightText;
	
	public View mRight;
	public ImageView mRightImage;
	public TextView mRightText0;
	public TextView mRightText1;
	
	/**
	 * Runs from every constructor after the superclass has applied the XML attributes. A
	 * background set in the layout is therefore already in place for the check below.
	 */
	void init(Context context) {
		// In the layout editor nothing is inflated and all child fields stay null.
		if (!isInEditMode()) {
			LayoutInflater inflate = LayoutInflater.from(context);
			// Attaching to this makes the returned view this layout itself, so the lookups below
			// search its children.
			View view = inflate.inflate(R.layout.widget_title, this);
			
			// The blue bar unless the screen's layout gives the view a background of its own.
			if (getBackground() == null) {
				setBackgroundResource(R.drawable.title_background);
			}
			
			mLeft = view.findViewById(R.id.left);
			mLeftImage = (ImageView) view.findViewById(R.id.left_image);
			mLeftText0 = (TextView) view.findViewById(R.id.left_text0);
			mLeftText1 = (TextView) view.findViewById(R.id.left_text1);
			
			mCenter = view.findViewById(R.id.center);
			mCenterTitle = (TextView) view.findViewById(R.id.center_title);
			mCenterBottom = view.findViewById(R.id.center_bottom);
			mCenterBottomLeftText = (TextView) view.findViewById(R.id.center_left_text);
			mCenterBottomImage = (ImageView) view.findViewById(R.id.center_image);
			mCenterBottomRightText = (TextView) view.findViewById(R.id.center_right_text);
			
			mRight = view.findViewById(R.id.right);
			mRightImage = (ImageView) view.findViewById(R.id.right_image);
			mRightText0 = (TextView) view.findViewById(R.id.right_text0);
			mRightText1 = (TextView) view.findViewById(R.id.right_text1);
		}
	}
}
